# ---- actors_all: every sprite slot a stage loads (runs after actors.py and uses its Actor, seq,
# hero, e2 and e6) ----
# Writes rw/rwclick/attack/isattack<slot>.txt and /<slot>.png for the enemy slots 4, 7..13, 15..25,
# 27, 28 (slot = type + 2), rw/rwclick for the story actors 30..36 (types 28..34, map layer 7),
# and rewrites /action.txt, /actionEnd.txt, /eAi.txt, /eAi2.txt, /eAttack2Ai.txt, /enemyShu.txt.
#
# The loader's aliases (ImageLoader.loadStageAssets steps 2, 3, 6):
#   slot 3 (type 1)  draws with rw2/rwclick2/attack2/isattack2 and /2.png
#   slot 4 (type 2)  has its own rw4/rwclick4/attack4/isattack4 but draws on /2.png,
#                    so rwclick4 cuts the same 28x40 cells as rwclick2
#   slot 5 (type 3)  rw4/rwclick4/attack4/isattack4 on /2.png
#   slot 14 (type 12) -> files of 13, slot 26 (type 24) -> 25, slot 29 (type 27) -> 8
#   slot 36 (type 34) loads rw36/rwclick36 only and no sheet: its 5-column clips are cut from
#                    effectSheets[25] / [38] (64x64 /rwTxEnemy images) or the boss weapon image
#                    (/wq/<n>, 64x64), so they stay inside 64x64
# An aliased slot has its own sequences in action.txt, but they index the poses of the file it uses.
#
# Enemy slots (2..29) use 5-column clips {image, x, y, w, h}; image 0 is the slot's sheet. Every
# clip here uses image 0, so none is cut from a 64x64 /rwTxEnemy effect image. Story slots 30..35
# use 4-column clips {x, y, w, h} (setClipFromFrameData), except 33 and 36 (5 columns).
# The sprite width/height per slot are the engine's hard-coded spriteWidths/spriteHeights: the
# left-facing mirror of drawing and boxes uses that width, markers and the hit anchor that height.
#
# Enemy actions (BattleActor / GameEngine.updateEnemies):
#   0 idle, 1 walk (8 steps: dashes move in steps 2..6, type 10 walks only then), 2 rise and
#   3 fall (jumps, throws; held), 4 hurt, 5 death (ends -> state 11 on an empty pose),
#   6 hit from behind (pushSteps read steps 0..3), 7 charge (moves from step 4; scripts wait for
#   step > 4), 8 land / skid (type 14 hovers in it, so it loops there), 12 grabbed, 14 knocked
#   down, 15/16 attacks of states 4/5 (10 steps; shooters fire at step shotTable[type][1] <= 7;
#   scripts wait for step 5 of 15), 17 attack of boss state 6 (8 steps), 18 boss lunge of state 7
#   (16 steps: others lunge in steps 5..12, type 23 in 4..11; types 24/25 lunge while the pose id
#   is <= 74 from step 7 and type 25 shoots on pose ids 66, 70, 74, so action 18 holds poses 60..75)

AW = [16, 40, 40, 40, 40, 40, 38, 20, 28, 48, 34, 24, 28, 30, 30, 34, 25, 30, 25, 25, 85, 41, 71,
      75, 52, 94, 94, 45, 72, 28, 37, 41, 50, 24, 20, 26, 57]      # GameEngine.spriteWidths
DW = [46, 40, 40, 40, 40, 54, 55, 50, 34, 77, 30, 30, 32, 55, 55, 54, 20, 35, 25, 50, 40, 81, 111,
      75, 104, 90, 90, 92, 78, 34, 54, 55, 63, 55, 50, 55, 80]    # GameEngine.spriteHeights
PHASE_FIRE = {4: 7, 5: 0, 9: 4, 11: 7, 12: 7, 13: 0, 19: 2, 20: 3, 21: 2, 22: 2, 23: 5, 24: 5,
              25: 2, 26: 2}                                        # shotTable[type] = {1, step, kind}
ALIAS = {3: 2, 5: 4, 14: 13, 26: 25, 29: 8}                        # slot -> slot whose files it reads
CONTACT = {14, 15, 16}    # types whose touch hurts (they have no attack state in updateStateMachine)


def enemy_actor(slot, clip=None):
    """Poses of an enemy slot; types sharing the slot (aliases) use the same poses."""
    t = slot - 2
    w, h = AW[slot], DW[slot]
    cw, ch = clip or (w, h)
    a = Actor(w, cw, ch, True, 48, 8)
    body = [w // 8, -h + h // 10, w - w // 8, 0]
    reach = max(16, w // 2)
    melee = [w // 2, -(h * 3) // 4, w + reach, -(h // 8)]
    touch = body if t in CONTACT else None
    shooter = t in PHASE_FIRE and t < 19
    a.action(0, seq(a, 4, body, range(4) if touch else (), touch), [0, -1])
    a.action(1, seq(a, 8, body, range(8) if touch else (), touch), [0, -1])
    a.action(2, seq(a, 3, body, range(3) if touch else (), touch), [1, -1])
    a.action(3, seq(a, 3, body), [1, -1])
    a.action(4, seq(a, 4, body), [0, 0])
    a.action(5, seq(a, 5, None) + [a.pose(None, empty=True)], [1, -1])
    a.action(6, seq(a, 4, body), [0, 0])
    a.action(7, seq(a, 8, body), [4, -1])
    hover = t == 14
    a.action(8, seq(a, 4, body, range(4) if touch else (), touch), [0, -1] if hover else [0, 0])
    a.action(12, seq(a, 4, body), [0, 0])
    a.action(14, seq(a, 4, body), [0, 0])
    a.action(17, seq(a, 8, body, (3, 4), melee), [0, 0])                     # poses 52..59
    a.action(18, seq(a, 16, body, tuple(range(7, 15)), melee), [0, 0])       # poses 60..75
    a.action(15, seq(a, 10, body, () if shooter else (4, 5), melee), [0, 0])
    a.action(16, seq(a, 10, body, () if (shooter or t >= 19) else (5, 6), melee), [0, 0])
    for n in range(ACTIONS):
        if a.actions[n] is None:
            a.action(n, [0], [0, 0])
    assert a.actions[18][6] == 66 and a.actions[18][14] == 74
    a.fill_clips(48)        # slots <= 5 swap clip 45 -> 46/47 and slot 6 25 -> 26 when drawing
    return a


def story_actor(slot):
    """Map layer 7 actors (type = id + 28): only advanceAnimation and scripts drive them."""
    w, h = AW[slot], DW[slot]
    five = slot in (33, 36)
    if slot == 36:
        a = Actor(w, 48, 64, True, 1, 1)      # one 48x64 cell at (0, 0) of a 64x64 image
    else:
        a = Actor(w, w, h, five, 16, 8)
    a.action(0, seq(a, 4, None), [0, -1])
    a.action(1, seq(a, 6, None), [0, -1])
    a.action(2, seq(a, 3, None), [1, -1])
    a.action(3, seq(a, 3, None), [1, -1])
    a.action(4, seq(a, 4, None), [0, 0])
    a.action(5, seq(a, 4, None), [1, -1])
    a.action(6, seq(a, 3, None), [1, -1])     # kneel / talk pose, held (scripts set 6)
    for n in range(ACTIONS):
        if a.actions[n] is None:
            a.action(n, [0], [0, 0])
    return a


actors = {2: e2, 6: e6}
actors[4] = enemy_actor(4, clip=(e2.clip_w, e2.clip_h))     # cut from /2.png like rwclick2
assert actors[4].sheet_size() == e2.sheet_size()
for slot in list(range(7, 14)) + list(range(15, 26)) + [27, 28]:
    actors[slot] = enemy_actor(slot)
for slot in range(30, 37):
    actors[slot] = story_actor(slot)

for slot, a in sorted(actors.items()):
    if slot in (2, 6):
        continue            # written by actors.py
    w('/rw%d.txt' % slot, rows3e([p[0] for p in a.poses]))
    w('/rwclick%d.txt' % slot, rows2(a.click_rows()))
    if slot < 30:
        w('/attack%d.txt' % slot, rows2([p[1] for p in a.poses]))
        w('/isattack%d.txt' % slot, rows2([p[2] for p in a.poses]))
    if slot != 4 and slot != 36:
        png('/%d' % slot, *a.sheet_size())

frames_all = [[[0] for _ in range(ACTIONS)] for _ in range(SLOTS)]
ends_all = [[[0, 0] for _ in range(ACTIONS)] for _ in range(SLOTS)]
for slot in list(actors) + list(ALIAS):
    a = hero if slot == 0 else actors[ALIAS.get(slot, slot)]
    frames_all[slot] = copy.deepcopy(a.actions)
    ends_all[slot] = copy.deepcopy(a.ends)
frames_all[0], ends_all[0] = copy.deepcopy(hero.actions), copy.deepcopy(hero.ends)
w('/action.txt', rows3e(frames_all))
w('/actionEnd.txt', rows3e(ends_all))

# ---------------------------------------------------------------- AI
# eAi [type]: {roll limit, state[, aiVars slot, value]}, first row whose limit is above a 0..9
# roll. updateStateMachine (every enemy now) and updateBossStateMachine (bosses, health above
# 2/3) both read it, so the states here work in both: 4 = attack 15, 5 = attack 16, 1 with
# aiVars[2] = 1 = walk on after a short wait. Negative aiVars[2] values are the boss machine's
# jump/attack kinds (-10..-15); updateStateMachine's recovery (state 12) clears them.
# Non-boss states: 2 dash (types 10, 17 set their own target), 3 charge (types 1, 3), 6 step
# back, 7 swoop/chase (only types 14, 15, 16 act in it), 13 fly to the hero (type 27).
WAIT = [10, 1, 2, 1]
eai_all = [[[5, 4], WAIT] for t in range(TYPES)]
eai_all[0] = eai[0]                                   # actors.py
eai_all[4] = eai[4]
eai_all[1] = [[4, 3], [7, 4], [8, 5], WAIT]           # types 1, 3 set the charge target
eai_all[2] = [[5, 4], [8, 5], [9, 6], WAIT]
eai_all[3] = eai_all[1]
for t in (5, 9, 11, 12, 13):                          # shooters: both attacks fire
    eai_all[t] = [[5, 4], [8, 5], WAIT]
for t in (6, 7, 8, 18):
    eai_all[t] = [[4, 4], [7, 5], [8, 6], WAIT]
eai_all[10] = [[5, 4], [7, 5], [8, 2], WAIT]
eai_all[14] = [[6, 7], WAIT]
eai_all[15] = [[7, 7], WAIT]
eai_all[16] = [[7, 7], WAIT]
eai_all[17] = [[4, 2], [7, 4], WAIT]
eai_all[19] = [[3, 4, 2, 0], [6, 5, 2, -11], WAIT]
eai_all[20] = [[4, 4, 2, 0], [7, 5, 2, -11], WAIT]
eai_all[21] = [[4, 4, 2, 0], [7, 5, 2, -15], WAIT]
eai_all[22] = [[4, 4, 2, 0], [7, 5, 2, -12], WAIT]
eai_all[23] = [[4, 4, 2, 0], [7, 5, 2, -13], WAIT]
eai_all[24] = [[4, 5, 2, -11], [7, 4, 2, -12], WAIT]
eai_all[25] = [[4, 4, 2, 0], [7, 5, 2, 0], WAIT]
eai_all[26] = [[5, 4, 2, 0], [8, 5, 2, 0], WAIT]
eai_all[27] = [[10, 13]]                              # woken minion flies at the hero, attacks
w('/eAi.txt', rows3e(eai_all))

# eAttack2Ai [type - 19] (types 19..27): boss rows while health is in the middle third (phase 1).
# eAi2 [type]: row 0 {idle ticks in boss phase 0, 1, 2, near range, far range} (a 1 in columns
# 0..2 would also switch on the out-of-sight rules, so none is 1; the ranges pick the jump kind
# of state 2), rows 1.. the phase-2 roll table (health under a third). Boss-only states:
# 2 jump, 3 charge/walk to aiVars[0], 6 attack 17, 7 lunge (action 18).
att2 = [[[5, 4, 2, 0], [10, 5, 2, 0]] for t in range(19, TYPES)]
eai2_all = [[[8, 8, 8, 48, 96], [5, 4, 2, 0], [10, 5, 2, 0], [5, 4, 2, 0], [10, 1, 2, 1]]
            for t in range(TYPES)]
BOSS = {
    19: ([[3, 3, 2, -10], [6, 5, 2, -11], [8, 2, 2, 0], [10, 4, 2, 0]],
         [[3, 7, 2, 0], [6, 5, 2, -11], [8, 3, 2, -12], [10, 2, 2, 0]]),
    20: ([[3, 5, 2, -11], [6, 5, 2, 0], [8, 3, 2, -11], [10, 4, 2, 0]],
         [[3, 5, 2, -11], [6, 5, 2, 0], [8, 7, 2, 0], [10, 2, 2, 0]]),
    21: ([[3, 3, 2, 0], [6, 5, 2, -15], [8, 4, 2, -15], [10, 7, 2, 0]],
         [[3, 7, 2, 0], [6, 5, 2, -15], [8, 2, 2, 0], [10, 4, 2, -15]]),
    22: ([[3, 3, 2, -10], [6, 5, 2, -11], [8, 6, 2, 0], [10, 4, 2, 0]],
         [[3, 5, 2, -11], [6, 3, 2, -12], [8, 6, 2, 0], [10, 7, 2, 0]]),
    23: ([[3, 5, 2, -14], [6, 4, 2, -11], [8, 7, 2, -12], [10, 3, 2, 0]],
         [[3, 5, 2, -14], [6, 7, 2, -12], [8, 4, 2, -11], [10, 2, 2, 0]]),
    24: ([[4, 5, 2, -12], [7, 4, 2, -11], [10, 7, 2, 0]],
         [[4, 5, 2, -12], [7, 5, 2, -11], [10, 7, 2, 0]]),
    25: ([[4, 7, 2, 0], [7, 5, 2, 0], [10, 4, 2, 0]],
         [[4, 7, 2, 0], [7, 5, 2, 0], [10, 2, 2, 0]]),
    26: ([[5, 4, 2, 0], [10, 5, 2, 0]],
         [[5, 4, 2, -10], [10, 5, 2, 0]]),
}
for t, (mid, low) in BOSS.items():
    att2[t - 19] = mid
    # rows 1..4 must exist (the out-of-sight rules index them); rows past a limit of 10 are never
    # reached by the roll
    eai2_all[t] = [[10, 8, 6, 48, 128]] + low + [low[-1]] * (4 - len(low))
w('/eAttack2Ai.txt', rows3e(att2))
w('/eAi2.txt', rows3e(eai2_all))

# enemyShu.txt (see actors.py): value rows indexed by type through index rows 0..3, hp stage scale
# through row 4 by level (90 entries). Type 27 (the summoned minions of stage 13) is a minion, not
# a boss; type 16's hit points are forced to 1 by the loader.
hp2 = list(hp)
atk2 = list(atk)
hp2[27], atk2[27] = 200, 150
values = [hp2, atk2, [0] * TYPES, [10] * TYPES, [1] * TYPES, [1] * TYPES, [1] * TYPES, [1] * TYPES]
index = [list(range(TYPES))] * 4 + [[0] * 90]
w('/enemyShu.txt', rows3e([values, index]))
