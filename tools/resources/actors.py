# ---- actors: hero (slot 0) and the stage-1 enemy types 0 and 4 (slots 2 and 6) ----
# Replaces the start-up placeholders of /action.txt, /actionEnd.txt, /ac.txt, /fei.txt,
# /rwclick0.txt, /attack0.txt, /isattack0.txt, /enemyShu.txt, /eAi.txt, /eAi2.txt and
# /eAttack2Ai.txt, and writes /rw0.txt, /rw2.txt, /rw6.txt, /rwclick2.txt, /rwclick6.txt,
# /attack2.txt, /isattack2.txt, /attack6.txt, /isattack6.txt and the sheets /hero, /2 and /6.
#
# Shapes (slot = BattleActor type + 2, the hero is slot 0):
#   action.txt     [slot 0..38][action 0..29][i] = pose shown at step i
#   actionEnd.txt  [slot 0..38][action 0..29] = {loop, next}: loop 0 restarts at step 0, n > 0
#                  resumes n steps before the end; next -1 keeps the action, 0 goes to action 0
#                  (for the hero any other value continues the combo while fire is held)
#   rw<slot>.txt   [pose][part] = {clip, dx, dy, transform}, dx/dy from (posX, posY = feet)
#   rwclick0.txt   [clip] = {x, y, w, h} on /hero.png (the hero draws clips 0..96 from it)
#   rwclick2/6.txt [clip] = {image, x, y, w, h}; image 0 = the slot's own sheet /2.png, /6.png
#   attack/isattack<slot>.txt [pose] = {} or {left, top, right, bottom} from (posX, posY); the
#                  hero's boxes are stored facing 0 (left) and enemies' facing 1 (right); the
#                  other facing is mirrored across the width spriteWidths[slot]
import copy

SLOTS = 39          # actionFrames/actionEndFrames are indexed by type + 2, npcActors types reach 36
ACTIONS = 30
TYPES = 38          # tables indexed by BattleActor type (0..27 used)


def rows3e(groups):
    """short[][][] text in which an empty group stays empty (two separators in a row)."""
    lines = []
    for i, g in enumerate(groups):
        if i > 0:
            lines.append('---')
        for r in g:
            lines.append(','.join(str(v) for v in r))
    return '\n'.join(lines) + '\n'


class Actor:
    """Poses, clips and boxes of one slot."""

    def __init__(self, width, clip_w, clip_h, five_cols, max_clips, cols):
        self.width = width
        self.clip_w = clip_w
        self.clip_h = clip_h
        self.five = five_cols
        self.max_clips = max_clips
        self.cols = cols
        self.clips = []          # (w, h)
        self.poses = []          # (parts, attack box, body box)
        self.actions = [None] * ACTIONS
        self.ends = [None] * ACTIONS

    def clip(self, w, h):
        if len(self.clips) < self.max_clips:
            self.clips.append((w, h))
            return len(self.clips) - 1
        same = [i for i, c in enumerate(self.clips) if c == (w, h)]
        self.reuse = getattr(self, 'reuse', 0) + 1
        return same[self.reuse % len(same)]

    def pose(self, body, attack=None, h=None, empty=False):
        if empty:
            parts = []
        else:
            ch = h or self.clip_h
            dx = (self.width - self.clip_w) // 2
            parts = [[self.clip(self.clip_w, ch), dx, -ch, 0]]
        self.poses.append((parts, attack or [], body or []))
        return len(self.poses) - 1

    def action(self, a, poses, end):
        self.actions[a] = poses
        self.ends[a] = end

    def fill_clips(self, n):
        while len(self.clips) < n:
            self.clips.append((self.clip_w, self.clip_h))

    def click_rows(self):
        rows = []
        for i, (w, h) in enumerate(self.clips):
            x = (i % self.cols) * self.clip_w
            y = (i // self.cols) * self.clip_h
            rows.append(([0] if self.five else []) + [x, y, w, h])
        return rows

    def sheet_size(self):
        n = len(self.clips)
        return self.cols * self.clip_w, ((n + self.cols - 1) // self.cols) * self.clip_h


def seq(actor, n, body, attack_at=(), attack=None, h=None):
    """n new poses; those whose step is in attack_at carry the attack box."""
    return [actor.pose(body, attack if i in attack_at else None, h) for i in range(n)]


# ---------------------------------------------------------------- hero (slot 0)
# Width spriteWidths[0] = 16, height 46 (32 in action 6), set by updateHitBoxes.
hero = Actor(16, 24, 44, False, 97, 16)
HB = [0, -44, 16, 0]            # body box
HB_LOW = [0, -30, 16, 0]        # crouch body box
HA = [-28, -38, 4, -8]          # attack box in front (facing 0 = left)
HA_BIG = [-34, -42, 6, -4]      # finisher
HA_UP = [-28, -52, 4, -4]       # launcher (action 20)

hero.action(0, seq(hero, 4, HB), [0, -1])        # idle, loops
hero.action(1, seq(hero, 6, HB), [0, -1])        # walk (moveByDirection), loops while a key is held
hero.action(2, seq(hero, 6, HB), [1, -1])        # jump straight up (startJump 0), holds last pose
hero.action(3, seq(hero, 3, HB), [1, -1])        # fall (walked off / head bump), holds
hero.action(4, seq(hero, 4, None), [0, 0])       # hurt (takeDamage): no body box while it plays
d = seq(hero, 6, None)                           # death (checkPlayerDeath; handleDeathEnd waits for step 4)
hero.action(5, d, [1, -1])
hero.action(6, seq(hero, 3, HB_LOW, h=32), [1, -1])  # crouch (down key, scripts kneel), holds
hero.action(7, seq(hero, 6, HB), [1, -1])        # jump sideways (startJump 1..3), holds
hero.action(8, seq(hero, 3, HB), [0, 0])         # landing after a jump (landPlayer)
hero.action(9, seq(hero, 5, HB), [1, -1])        # second jump sideways (startDoubleJump 1..3)
hero.action(10, seq(hero, 3, HB), [1, -1])       # fall after a sideways jump
hero.action(11, seq(hero, 5, HB), [1, -1])       # second jump straight up (startDoubleJump 0)
hero.action(12, seq(hero, 4, HB), [0, 0])        # stagger (never set by the engine; kept idle-like)
hero.action(13, seq(hero, 3, HB), [0, 0])        # landing after a sideways jump
hero.action(14, seq(hero, 4, HB), [0, -1])       # second idle (counted by the idle mark)
# Combos: action = 14 + comboTable[weaponCategory][attackStep]; weapon 0 = 15,16,17 and
# weapon 1 = 18..21. The attack box sits on the step where updateEnemies re-arms the enemy
# (aiVars[5]): 15 at 5, 16 at 4, 17 at 4 and 6, 18/19/20 at 2, 21 at 3.
hero.action(15, seq(hero, 7, HB, (5,), HA), [0, 1])
hero.action(16, seq(hero, 6, HB, (4,), HA), [0, 1])
hero.action(17, seq(hero, 8, HB, (4, 6), HA_BIG), [0, 0])   # finisher, throws (fei row 2)
hero.action(18, seq(hero, 5, HB, (2,), HA), [0, 1])
hero.action(19, seq(hero, 5, HB, (2,), HA), [0, 1])
hero.action(20, seq(hero, 6, HB, (2,), HA_UP), [0, 1])      # launcher
hero.action(21, seq(hero, 7, HB, (3,), HA_BIG), [0, 0])     # finisher
# Skill (castSkill): 22 -> 23 (triggerSkill fires) -> 24 held until longAttackTicks[attackType] ticks,
# then the engine sets 25. advanceAnimation chains 22..24 itself; next must be -1 there.
hero.action(22, seq(hero, 4, HB), [0, -1])
hero.action(23, seq(hero, 6, HB), [0, -1])
hero.action(24, seq(hero, 4, HB), [0, -1])
hero.action(25, seq(hero, 4, HB), [0, 0])
for a in range(26, ACTIONS):
    hero.action(a, [0], [0, 0])
hero.fill_clips(160)


# ---------------------------------------------------------------- enemies
def enemy(width, clip_w, clip_h, body, attack, attack15_len, attack15_at, attack16_len, attack16_at):
    e = Actor(width, clip_w, clip_h, True, 48, 8)
    e.action(0, seq(e, 4, body), [0, -1])        # idle (states 0, 12, 15)
    e.action(1, seq(e, 6, body), [0, -1])        # walk (walkForward in state 1, dash 2, retreat 6)
    e.action(2, seq(e, 3, body), [1, -1])        # thrown, rising (types 4, 5, 17)
    e.action(3, seq(e, 3, body), [1, -1])        # thrown, falling
    e.action(4, seq(e, 4, body), [0, 0])         # hurt (reactToHit); held while launched
    die = seq(e, 5, None) + [e.pose(None, empty=True)]
    e.action(5, die, [1, -1])                    # death: ends in state 11 on an empty pose
    e.action(6, seq(e, 4, body), [0, 0])         # hit from behind (moveMode 2), pushSteps
    e.action(7, seq(e, 8, body), [4, -1])        # charge (state 3) moves from step 4 on
    e.action(8, seq(e, 4, body), [0, 0])         # land / skid
    e.action(12, seq(e, 4, body), [0, 0])        # thrown or grabbed by the hero
    e.action(14, seq(e, 4, body), [0, 0])        # knocked down
    e.action(15, seq(e, attack15_len, body, attack15_at, attack), [0, 0])   # attack (state 4)
    e.action(16, seq(e, attack16_len, body, attack16_at, attack), [0, 0])   # attack (state 5)
    for a in range(ACTIONS):
        if e.actions[a] is None:
            e.action(a, [0], [0, 0])
    # drawing swaps clip 25 -> 26 on slot 6 and 45 -> 46 on slots <= 5: keep all 48 rows
    e.fill_clips(48)
    return e


# type 0 (slot 2): width 40, height 40 (spriteWidths[2], spriteHeights[2]); melee
e2 = enemy(40, 28, 40, [8, -38, 32, 0], [28, -34, 64, -8], 8, (4,), 9, (5,))
# type 4 (slot 6): width 38, height 55; stands still (walkForward), shotTable[4] = {1, 7, 0}
# shoots on step 7 of attacks 15 and 16; attack 16 also swings on that step
e6 = enemy(38, 28, 52, [7, -50, 31, 0], [26, -40, 58, -10], 10, (), 10, (7,))

# ---------------------------------------------------------------- files
png('/hero', *hero.sheet_size())
png('/2', *e2.sheet_size())
png('/6', *e6.sheet_size())

for slot, a in ((0, hero), (2, e2), (6, e6)):
    w('/rw%d.txt' % slot, rows3e([p[0] for p in a.poses]))
    w('/rwclick%d.txt' % slot, rows2(a.click_rows()))
    w('/attack%d.txt' % slot, rows2([p[1] for p in a.poses]))
    w('/isattack%d.txt' % slot, rows2([p[2] for p in a.poses]))

frames = [[[0] for _ in range(ACTIONS)] for _ in range(SLOTS)]
ends = [[[0, 0] for _ in range(ACTIONS)] for _ in range(SLOTS)]
# slot 3 (type 1) is drawn from rw2/rwclick2/attack2, so it shares slot 2's sequences
for slot, a in ((0, hero), (2, e2), (3, e2), (6, e6)):
    frames[slot] = copy.deepcopy(a.actions)
    ends[slot] = copy.deepcopy(a.ends)
w('/action.txt', rows3e(frames))
w('/actionEnd.txt', rows3e(ends))

# ac.txt [type] = {first, last}: steps of enemy attacks 15/16 in which a hit still staggers
w('/ac.txt', rows2([[0, 3] for t in range(TYPES)]))

# fei.txt [hero action - 15] = {lift, from step or -1}: lift > 0 lets action 17 throw and
# action 24 grab (processIncomingAttack)
fei = [[0, -1] for a in range(15, ACTIONS)]
fei[17 - 15] = [1, 4]
fei[24 - 15] = [1, -1]
w('/fei.txt', rows2(fei))

# enemyShu.txt: group 0 = value rows, group 1 = index rows (ImageLoader map loader, respawnEnemy)
#   [1][0][type] -> hp base [0][0] and hp growth [0][6]; [1][4][level] -> hp stage scale [0][7]
#   [1][1][type] -> attack base [0][1], growth [0][5], stage scale [0][4]
#   [1][2][type] / [1][3][type] -> defence / special defence [0][3]
# hp = base + growth*scale*level^2/10 (halved on stages 1-2); attack = base + .../1000
hp = [160] * TYPES
atk = [200] * TYPES
for t in range(19, 28):
    hp[t], atk[t] = 2000, 300
hp[0], atk[0] = 120, 150
hp[4], atk[4] = 80, 120
values = [hp, atk, [0] * TYPES, [10] * TYPES, [1] * TYPES, [1] * TYPES, [1] * TYPES, [1] * TYPES]
index = [list(range(TYPES))] * 4 + [[0] * 90]
w('/enemyShu.txt', rows3e([values, index]))

# eAi.txt [type] rows {roll limit, state[, aiVars slot, value]}: the first row whose limit is
# above a 0..9 roll picks the state when the hero is in sight (state 4 = attack 15, 5 = attack 16,
# 6 = step back, 1 with aiVars[2] = 1 = keep walking after a short wait)
eai = [[[5, 4], [10, 1, 2, 1]] for t in range(TYPES)]
eai[0] = [[5, 4], [8, 5], [9, 6], [10, 1, 2, 1]]
eai[4] = [[5, 4], [8, 5], [10, 1, 2, 1]]
w('/eAi.txt', rows3e(eai))

# eAi2.txt [type]: row 0 {idle ticks in phase 0, 1, 2 (also [0] == 1 enables the out-of-sight
# rules), near flag, far flag / near range, far range}, rows 1..4 {roll limit, state, slot, value}
# (updateBossStateMachine, used by every enemy once isBlocking is set)
eai2 = [[[8, 8, 8, 48, 96], [5, 4, 2, 0], [10, 5, 2, 0], [5, 4, 2, 0], [10, 1, 2, 1]]
        for t in range(TYPES)]
w('/eAi2.txt', rows3e(eai2))

# eAttack2Ai.txt [type - 19]: boss rows in the middle health third, same row format as eAi
w('/eAttack2Ai.txt', rows3e([[[5, 4, 2, 0], [10, 5, 2, 0]] for t in range(TYPES)]))
