# ---- /map1.map: stage 1 (engine.level 0, stage set 2: /f2 has tile codes 0..21, /b2 ids 0..11) ----
# Binary, big-endian, as ImageLoader.loadStage step 1 reads it:
#   short widthPx, short heightPx, short layerCount, int (skipped)
#   per layer: short count, then count records:
#     [short variant-7 (-7..-1)] [short -extra] short x   (a lone short < -7 is -extra)
#     short y (bottom edge), byte id
#   layer 0 scenery (/b id), 1 blocks (/b id+1), 2 decorations (/b id+8), 3 tile cells,
#   4 item sprites, 5 BattleActors (type = id), 6 spawns (kind = id+197), 7 NPCs (type = id+28)
# Stage 1's entry script (ScriptController.enterStage(0)) puts the hero at x = 148*16, y = 14*16
# with the camera at the right edge, so the map is 150 tiles wide (2400 px) and 15 rows high
# (240 px, camera y = 0); the floor's top is y = 224.
TILE = 16
COLS, ROWS = 150, 15
FLOOR = 4        # solid ground tile (> solidThreshold 0); also a ground-top id of set 2 (groupIds)
ONE_WAY = 0      # landable (>= 0) but not solid (not > 0): jump up through, stand on top

def _rec(x, y, ident, variant=0, extra=0):
    out = b''
    if variant != 0 or 0 < extra <= 7:
        out += struct.pack('>h', variant - 7)
        if extra:
            out += struct.pack('>h', -extra)
    elif extra:
        out += struct.pack('>h', -extra)
    return out + struct.pack('>hhb', x, y, ident)

def _layer(records):
    return struct.pack('>h', len(records)) + b''.join(records)

cells = {}
for c in range(COLS):
    cells[(c, ROWS - 1)] = FLOOR                       # floor: row 14, y 224..239
for row, c0, c1 in ((11, 38, 45), (8, 44, 51), (11, 54, 61)):
    for c in range(c0, c1 + 1):                         # platforms: tops at y 176, 128, 176
        cells[(c, row)] = ONE_WAY
tiles = [_rec(c * TILE, (r + 1) * TILE, code) for (c, r), code in sorted(cells.items())]

# enemies on the floor (y is the foot line); types 0 and 4 are stage 1's sprite slots 2 and 6.
# All lie left of x 1968, so they stay asleep while the intro camera sits at x 2080..2400.
enemies = [_rec(x, 224, t) for x, t in ((480, 0), (800, 4), (1120, 0), (1440, 4))]

# exit: id 5 -> kind 202; variant 1 = leave facing right (and x + 32); y + 16 -> 224;
# extra 701 = level 70 (0-based 69), entry 1 (leaveScene sends level 0 to 69 anyway).
spawns = [_rec(COLS * TILE - 64, 208, 5, variant=1, extra=701)]   # entity x = 2368

data = struct.pack('>hhhi', COLS * TILE, ROWS * TILE, 8, 0)
for layer in ([], [], [], tiles, [], enemies, spawns, []):
    data += _layer(layer)
os.makedirs(R, exist_ok=True)
with open(os.path.join(R, 'map1.map'), 'wb') as f:
    f.write(data)
