# ---- /map2.map … /map82.map: every other stage ----
# Same binary format and record writer as map1.py (see there). Stage L below is 1-based
# (engine.level = L - 1). Sizes, actors and exits follow what the code reads:
#  * hero y is the foot line; floor top = (floor row) * 16; a script that puts the hero at
#    y = 16*16 or 17*16 gets a floor there (rows 17 or 18).
#  * layer 5 = BattleActor type id (< 28 only: kindElements/kindAchievementIndex have 28 rows);
#    layer 7 = NPC type id + 28, aiVars[0] = id (talk id, script key); type 34 (id 6) = weapon boss.
#  * layer 6 id 5 = exit/entrance (kind 202): extra < 1000 -> next level (extra/10 - 1) and entry
#    digit (extra % 10); extra >= 1000 -> extra/100 (99 = world map) and entry extra % 100.
#    Arriving with entryDoor d puts the hero at the 202 whose digit is d (variant 0: x + 48,
#    variant 1: x - 32 facing left), on its y = record y + 16 = floor top.
#    Left exits: variant 0 at x 0 (leave facing left); right exits: variant 1 (leave facing right).
#  * layer 6 id 4 with extra 101 = quest item (kind 201, sub-kind 101) in goal-0 quest scenes;
#    id 6 with extra 8 + k = weapon pickup (kind 203) of appCodes column k (stages 51-54, 66).
T16 = 16
M_SETS = [2, 2, 1, 1, 6, 6, 2, 6, 1, 3, 1, 3, 3, 3, 6, 6, 3, 2, 2, 3, 3, 2, 1, 1, 1, 6, 2, 2,
          4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 2, 3, 2, 1, 2,
          2, 3, 3, 6, 2, 1, 4, 4, 6, 4, 4, 5, 5, 5, 2, 2, 2, 2, 2, 3, 3, 2, 2, 1, 6, 6, 4]   # GameEngine levelScenes
M_TYPES = [[0, 4], [0, 2, 4], [0, 2, 4], [2, 13, 15], [11, 13, 15], [11, 13, 15], [20], [8, 16],
           [6, 8, 16], [6, 10, 16, 17], [6, 8, 10, 17], [6, 10, 16, 17], [16, 26, 27], [2, 4, 13],
           [0, 8, 15, 17], [6, 10, 11], [8, 11, 15, 16], [11, 13, 15], [24], [7, 14], [7, 9, 14],
           [7, 9, 14, 18], [9, 14, 18], [7, 9, 14, 18], [21], [8, 13, 16], [3, 5, 15, 18], [4, 10, 12],
           [3, 4, 14, 15], [1, 5, 14, 18], [19, 32], [7, 15, 16, 17], [8, 9, 13], [4, 6, 10, 17],
           [1, 3, 5], [14, 16, 17, 18], [26, 27], [21], [19], [22, 25]] + [list(range(28, 34))] * 10 + \
          [[34], [34], [34], [34], [0, 1, 2, 3, 4], [], [6, 8], [], [9, 13, 17], [11, 12, 13, 15],
           [7, 9, 14], [], [3, 4, 5], [], [5, 8], [34], [], [], [], [0, 2, 4, 19], [11, 19, 25], [23, 31],
           [13, 32], [20, 33], [32], [32], [24, 25, 32], [31, 32], [9], [32], [31, 32], [2, 32, 33]]  # levelEnemyKinds
M_FG = [26, 22, 24, 21, 6, 24]                  # /f<set> tile counts (tileImageCounts)
M_FLOOR = {1: 4, 2: 4, 3: 5, 4: 4, 5: 1, 6: 4}  # solid (> 0) ground tile per set, from groupIdsB
WORLD = 9900                                    # exit code >= 1000 with exitLevel 99: world map


# map records and layers are written with map1.py's _rec and _layer (map1.py runs first)


class Stage:
    def __init__(self, L, W=64, rows=15, floor_rows=None):
        self.L, self.W, self.R = L, W, rows
        self.set = M_SETS[L - 1]
        self.floor_rows = floor_rows if floor_rows else [rows - 1]
        self.top = min(self.floor_rows) * T16            # floor top = foot line of everyone
        self.cells = {}
        for c in range(W):
            for r in self.floor_rows:
                self.cells[(c, r)] = M_FLOOR[self.set]
        self.enemies, self.spawns, self.npcs = [], [], []

    def enemy(self, x, t, extra=0, variant=0, y=None):
        self.enemies.append(_rec(x, self.top if y is None else y, t, variant, extra))

    def npc(self, x, ident, variant=0):
        self.npcs.append(_rec(x, self.top, ident, variant))

    def exit_left(self, extra):       # entity x 0; arrival at x 48 facing right
        self.spawns.append(_rec(0, self.top - 16, 5, 0, extra))

    def exit_right(self, extra):      # entity x W*16-32; arrival at x W*16-64 facing left
        self.spawns.append(_rec(self.W * T16 - 64, self.top - 16, 5, 1, extra))

    def block(self, c0, c1, r0, r1, code=None):  # ground block, columns c0..c1, rows r0..r1
        for c in range(c0, c1 + 1):
            for r in range(r0, r1 + 1):
                self.cells[(c, r)] = M_FLOOR[self.set] if code is None else code

    def write(self):
        tiles = [_rec(c * T16, (r + 1) * T16, code) for (c, r), code in sorted(self.cells.items())]
        data = struct.pack('>hhhi', self.W * T16, self.R * T16, 8, 0)
        for layer in ([], [], [], tiles, [], self.enemies, self.spawns, self.npcs):
            data += _layer(layer)
        os.makedirs(R, exist_ok=True)
        with open(os.path.join(R, 'map%d.map' % self.L), 'wb') as f:
            f.write(data)


def _spread(st, count, types, x0=None, x1=None):
    """count enemies on the floor, cycling through the stage's types, evenly between x0 and x1"""
    x0 = 20 * T16 if x0 is None else x0
    x1 = st.W * T16 - 20 * T16 if x1 is None else x1
    for i in range(count):
        st.enemy(x0 + (x1 - x0) * i // max(1, count - 1), types[i % len(types)])


def _maps_build():
    # quest scenes whose goal is 0 (reach the quest item) get one, read from /quest.txt if written
    _goal0, _goal1 = set(), set()
    try:
        for _line in open(os.path.join(R, 'quest.txt'), encoding='utf-8'):
            _q = [int(v) for v in _line.strip().split(',') if v.strip() != '']
            if len(_q) >= 6:
                (_goal0 if _q[5] == 0 else _goal1).add(_q[4])
    except IOError:
        pass

    stages = {}

    # ---- the battle arcs: left exit back (or to a town / side stage), right exit forward ----
    ARCS = [([3, 4, 5, 6], 7, {3: 41}),
            ([8, 9, 10, 11, 12], 13, {8: 42, 10: 44}),
            ([14, 15, 17, 18], 19, {14: 43, 17: 16, 18: 47}),
            ([20, 21, 22, 23, 24], 25, {20: 45, 22: 48}),
            ([26, 27, 28, 29, 30], 31, {26: 49, 28: 46}),
            ([32, 33, 34, 35, 36, 37, 38, 39], 40, {32: 50})]
    ENTRY_LEFT = {}                       # stage -> digit of its left exit (arrival from the left)
    for chain, boss, side in ARCS:
        d_left = 1
        for i, L in enumerate(chain):
            st = Stage(L)
            nxt = chain[i + 1] if i + 1 < len(chain) else boss
            prev = side.get(L, chain[i - 1] if i > 0 else None)
            d_right = 3 - d_left
            ENTRY_LEFT[L] = d_left
            st.exit_left(prev * 10 + d_left)
            st.exit_right(nxt * 10 + d_right)
            _spread(st, 4, M_TYPES[L - 1])
            if L == 3:                    # chest (kind 201, sub-kind 9): this level's roster skill
                st.spawns.append(_rec(10 * T16, st.top, 4, 0, 9))
            stages[L] = st
            d_left = d_right

    # stage 2 (from stage 72): ImageLoader puts the hero at tile 147,9 facing left with the camera
    # at the right edge -> 150 tiles, a ledge whose top is row 9 under columns 140..149, steps down
    # to the floor; any exit of stage 2 goes to 73, so one exit on the left. The ledge, down to
    # the floor row, is of one-way tiles (0): the hero is put there after the loader saved
    # baseX = 16, and on his first frame, still airborne, a solid tile between the last scene's
    # head row and his head would undo his move back to x 16 (resolveCollisions).
    st = Stage(2, W=150)
    st.block(140, 149, 9, 14, 0)
    for k, c in enumerate(range(136, 140)):
        st.block(c, c, 13 - k, 13)
    st.exit_left(73 * 10 + 1)
    _spread(st, 6, M_TYPES[1], 20 * T16, 120 * T16)
    stages[2] = st

    # stage 16: every exit opens the world map (leaveScene); reached from stage 17's left exit
    st = Stage(16)
    st.exit_left(WORLD + 3)
    st.exit_right(WORLD + ENTRY_LEFT[17])
    _spread(st, 4, M_TYPES[15])
    stages[16] = st

    # ---- boss stages (bossLevels 7,13,19,25,31,40): no entrance placement (bossStage), hero at
    # x 16; leaveScene routes them by itself, so one exit on the right. The boss is the last actor
    # read (bossMaxHp and its thirds come from it).
    for L in (7, 19, 25):
        st = Stage(L, W=40)
        st.enemy(24 * T16, M_TYPES[L - 1][0])
        st.exit_right(WORLD + 1)
        stages[L] = st
    # 13 is also bossLevel (0-based 12): the actor array gets 6 extra slots and slots 7.. become the
    # minion pool, so 7 actors are needed; type-27 nests at indices 0..5 (minionSlots/minionSpawns
    # hold 6), the type-26 boss last.
    st = Stage(13, W=40)
    for i in range(6):
        st.enemy((8 + 4 * i) * T16, 27)
    st.enemy(22 * T16, 26)
    st.exit_right(WORLD + 1)
    stages[13] = st
    # 31: its first leave runs script 13 in place: hero at y 17*16, the script clears
    # tileMap[3..7][17..19] -> 20 rows, floor rows 17..19; npcActors[0] = NPC type 32 (id 4).
    st = Stage(31, W=40, rows=20, floor_rows=[17, 18, 19])
    st.enemy(24 * T16, 19)
    st.npc(30 * T16, 4)
    st.exit_right(WORLD + 1)
    stages[31] = st
    # 40: script 15 on arrival: hero at y 17*16 (18 rows); the type-22 actor is mainIndex, the other
    # (type 25) partnerIndex; it replaces entities[0] by an item, so the exit that counts is entity 1
    # (leaveScene sends 40 to 81 from any exit).
    st = Stage(40, W=40, rows=18)
    st.enemy(12 * T16, 25)
    st.enemy(24 * T16, 22)
    st.exit_left(WORLD + 1)
    st.exit_right(WORLD + 2)
    stages[40] = st

    # ---- towns 41..50 (set 5; 50 is set 6): NPC ids 0..5 (types 28..33). Exits lead to the world
    # map (50: to 32). Towns place the hero at the variant-0 exit with extra >= 1000 (x 48).
    # 46 and 48 run scripts at y 16*16 (17 rows); 46's phase-1 camera sits at 42*16 - 320.
    for L in range(41, 51):
        st = Stage(L, W=60, rows=17)
        for i in range(6):
            st.npc((12 + 7 * i) * T16, i)
        d = ENTRY_LEFT[32] if L == 50 else 1
        st.exit_left(WORLD + d)
        st.exit_right(WORLD + (d if L == 50 else 2))
        stages[L] = st

    # ---- extra stages 51..69: exits to the world map on both sides ----
    for L in range(51, 70):
        st = Stage(L)
        types = [t for t in M_TYPES[L - 1] if t < 28]
        if types:
            _spread(st, 4, types)
        if L in (51, 52, 53, 54, 66):
            # weapon boss: NPC type 34 (id 6), the last (only) layer-7 record so bossIndex is kept;
            # weapon pickup kind 203 of appCodes column k (extra 8 + k)
            k = (51, 52, 53, 54, 66).index(L)
            st.npc(30 * T16, 6)
            st.spawns.append(_rec(40 * T16, st.top, 6, 0, 8 + k))
        st.exit_left(WORLD + 1)
        st.exit_right(WORLD + 2)
        stages[L] = st

    # ---- scripted stages 70..82 (enterStage(level - 68) and the special cases) ----
    st = Stage(70, W=48, rows=18)          # script 1: hero at 40*16, y 17*16; camera scrolls left
    st.enemy(12 * T16, 19)                 # mainIndex (type 19)
    for x in (4, 5, 10, 16):               # type 4: two at x <= 6*16, two beyond
        st.enemy(x * T16, 4)
    st.enemy(14 * T16, 0)
    st.enemy(18 * T16, 2)
    stages[70] = st

    # script 2 (GameEngine) ends with the hero walking right until he is 40 px past the fixed
    # camera's right edge; the map runs far enough right of the fight for that walk to end.
    st = Stage(71, W=72, rows=18)          # script 2: indexes enemyActors[0..13]; type 11 at
    for i in range(14):                    # 0,1,4,5..13, type 19 (main) and 25 (partner) at 2, 3
        t = 19 if i == 2 else 25 if i == 3 else 11
        st.enemy((4 + 2 * i) * T16, t)
    stages[71] = st

    st = Stage(72, W=40, rows=18)          # script 3: enemyActors[0] type 23, npcActors[0] type 31 (id 3);
    st.enemy(9 * T16, 23)                  # its step 4 strikes (kind 4) at x 5, 85, 165 must hit it
    st.npc(10 * T16, 3)
    stages[72] = st

    st = Stage(73, W=40, rows=17)          # script 4: two type-13 kills resume it; npcActors[0] id 4
    st.enemy(14 * T16, 13)
    st.enemy(18 * T16, 13)
    st.npc(13 * T16, 4)
    stages[73] = st

    st = Stage(74, W=40, rows=17)          # script 5: enemyActors[0] type 20, npcActors[0] type 33 (id 5)
    st.enemy(14 * T16, 20)
    st.npc(16 * T16, 5)
    stages[74] = st

    stages[75] = Stage(75, W=40, rows=17)  # script 6: no actors used

    st = Stage(76, W=40, rows=17)          # script 7: npcActors[0] type 32 (id 4)
    st.npc(9 * T16, 4)
    stages[76] = st

    st = Stage(77, W=40, rows=17)          # script 8: enemyActors[0..1] types 24 and 25 (main)
    st.enemy(30 * T16, 24)
    st.enemy(34 * T16, 25)
    stages[77] = st

    st = Stage(78, W=40, rows=17)          # script 8 from step 8: npcActors[0..1], id 3 = main
    st.npc(12 * T16, 3)
    st.npc(6 * T16, 4)
    stages[78] = st

    st = Stage(79, W=40, rows=18)          # script 10: on 0-based 78 the extra goes to aiVars[0]:
    st.enemy(6 * T16, 9, extra=101)        # 101 = mainIndex, 102 = partnerIndex
    st.enemy(18 * T16, 9, extra=102, variant=1)
    stages[79] = st

    stages[80] = Stage(80, W=40, rows=17)  # script 14: no actors used

    st = Stage(81, W=40, rows=18)          # gameState 3 with script 15 from step 8: npcActors[0..1],
    st.npc(20 * T16, 3)                    # id 3 = main, the other = partner
    st.npc(4 * T16, 4)
    stages[81] = st

    st = Stage(82, W=40, rows=18)          # script 16: loops enemyActors (needs one), npcActors main =
    st.enemy(30 * T16, 2)                  # last NPC whose id is not 5
    st.npc(14 * T16, 4)
    st.npc(18 * T16, 5)
    stages[82] = st

    for L in sorted(_goal0):
        if L in stages and 2 <= L <= 69 and L not in range(41, 51):
            stages[L].spawns.append(_rec(stages[L].W * T16 - 12 * T16, stages[L].top, 4, 0, 101))
    for L in sorted(_goal1):          # kill-all quest scenes: the quest's reward chest (column 6)
        if L in stages and 2 <= L <= 69 and L not in range(41, 51):
            stages[L].spawns.append(_rec(6 * T16, stages[L].top, 4, 0, 101))

    for L in range(2, 83):
        stages[L].write()


_maps_build()
