# ---- stage loading and play: images and effect tables shared by the stages ----
png('/hun', 32, 32)
for s, (bg, fg) in enumerate([(22, 26), (12, 22), (10, 24), (18, 21), (13, 6), (12, 24)], 1):
    png('/b%d/0' % s, 320, 240)
    png('/b%d/1' % s, 320, 64)
    for i in range(2, bg): png('/b%d/%d' % (s, i), 32, 32)
    for i in range(fg): png('/f%d/%d' % (s, i), 16, 16)
for i in range(47): png('/rwTxEnemy/%d' % i, 64, 64)
for i in range(12): png('/wq/%d' % i, 64, 64)
for g in range(2):
    png('/guang%d' % g, 64, 64); png('/eguang%d' % g, 64, 64)
for i in range(22): png('/qt/%d' % i, 16, 16)
for i in range(23): png('/num/%d' % i, 16, 16)
for i in range(31): png('/daoju/%d' % i, 16, 16)
for i in range(8): png('/npc/%d' % i, 16, 16)
for n in ('num1', 'num2', 'num', 'jian'): png('/' + n, 64, 16)
for i in range(15): png('/flower/%d' % i, 8, 8)
for i in range(6): png('/magicname/%d' % i, 64, 16)

def frames(n):
    """n frames of one part {clip 0, dx, dy, transform 0}"""
    return [[[0, -8, -16, 0]] for i in range(n)]
clip5 = [[0, 0, 0, 16, 16] for i in range(4)]
w('/sui.txt', rows3([[[0, 0, 0]] for i in range(8)]))
w('/tBullet.txt', rows3(frames(8)))
for k, n in enumerate([20, 11, 13, 20, 11, 12, 15, 8]):
    w('/magic/magic%d.txt' % k, rows3(frames(n)))
    w('/magic/magic%dclick.txt' % k, rows2(clip5))
for k in (0, 1, 2, 6, 7):
    w('/magic/magic%dattack.txt' % k, rows2([[-16, -32, 16, 0] for i in range(20)]))
w('/txclick.txt', rows2(clip5)); w('/tx.txt', rows3(frames(16)))
for name in ('dztx', 'xiantx', 'baotx', 'bossjdtx'):
    w('/%sclick.txt' % name, rows2(clip5)); w('/%s.txt' % name, rows3(frames(16)))
for name in ('zhtx', 'jumptx'):
    w('/%sclick.txt' % name, rows2(clip5)); w('/%s .txt' % name, rows3(frames(16)))
w('/xulip.txt', rows3(frames(8))); w('/xuliclick.txt', rows2(clip5))

# the hero's level and stats (GameScreen.refreshStatusPanel), on the in-game menu and the attribute page
STATS = ''.join('label c%s 170 %d 50 16 ffffff 0 %s\nlabel %s 220 %d 90 16 ffffff 0\n' % (n, 40 + 16 * i, t, n, 40 + 16 * i)
    for i, (n, t) in enumerate([('level', '等级'), ('hp', '气血'), ('mp', '剑气'), ('atk', '物攻'), ('matk', '法攻'),
        ('def', '物防'), ('mdef', '法防'), ('exp', '经验'), ('coins', '铜币')]))
w('/ui/status.uid', '''# the in-game menu
label label0 130 10 60 16 ffffff 0 菜单
button row0 40 40 100 16 ffffff 14 属性
button row1 40 60 100 16 ffffff 27 装备
button row2 40 80 100 16 ffffff 42 道具
button row3 40 100 100 16 ffffff 34 技能
button row4 40 120 100 16 ffffff 43 任务
button row5 40 140 100 16 ffffff 39 成就
button row6 40 160 100 16 ffffff 24 系统
button row7 40 180 100 16 ffffff 41 快捷键
button row8 40 200 100 16 ffffff 45 镶嵌
label label2 270 220 40 16 ffffff 0 返回
''' + STATS)
# list pages: entries on row0, row1, ...; textbox0 the chosen entry's text, page its number
def listPage(title, rows, cols=1):
    return ('label label0 130 10 80 16 ffffff 0 %s\n' % title + ''.join('button row%d %d %d %d 16 ffffff 0\n'
        % (i, 30 + 70 * (i % cols), 36 + 20 * (i // cols), 64 if cols > 1 else 120) for i in range(rows))
        + 'text textbox0 170 36 140 100 ffffff 0\nlabel page 30 200 60 16 ffffff 0\nlabel label2 270 220 40 16 ffffff 0 返回\n')
w('/ui/attr.uid', '# the hero\'s attributes\nlabel label0 130 10 80 16 ffffff 0 属性\n' + STATS + 'text textbox0 20 190 280 30 ffffff 0\nlabel label2 270 220 40 16 ffffff 0 返回\n')
w('/ui/equip.uid', '# weapons in the bag (* worn); 5 picks one, 5 again puts it on or takes it off\n' + listPage('装备', 8))
w('/ui/items.uid', '# the item bag, four a row; 5 uses a health or sword-energy item\n' + listPage('道具', 12, 4).replace('170 36 140 100', '30 110 260 60'))
w('/ui/skill.uid', '# skill tracks and their levels\n' + listPage('技能', 8))
w('/ui/gems.uid', '# gems: [socketed in the worn weapon] and in the bag; 5 takes out or sockets\n' + listPage('镶嵌', 8))
w('/ui/hotkey.uid', '''# skills set on keys 7 and 9; left and right pick the key
label label0 120 10 80 16 ffffff 0 快捷键
label key7 40 36 120 16 ffffff 0
label key9 180 36 120 16 ffffff 0
''' + ''.join('button row%d 40 %d 200 16 ffffff 0\n' % (i, 64 + 20 * i) for i in range(8)))
w('/ui/quest.uid', '''# the current quest: its five lines from /t/quest.txt (the engine fills them)
label label0 130 10 80 16 ffffff 0 任务
label label41 40 40 240 16 ffffff 0
label label42 40 60 240 16 ffffff 0
label label44 40 80 240 16 ffffff 0
label label45 40 100 240 16 ffffff 0
text textbox0 40 120 240 60 ffffff 0
label label46 40 180 240 16 ffffff 0
label label2 270 220 40 16 ffffff 0 返回
''')
w('/ui/stginfo.uid', '''# stage information shown when a stage has loaded
label label0 100 80 120 16 ffffff 0 第一关
text textbox0 40 110 240 40 ffffff 0 按5键开始
''')
w('/t/10talk.txt', strings([['少年，前方妖物横行，小心前进。', '按5键攻击，2键跳跃。'] for g in range(25)]))
for n in (11, 12, 13):
    w('/t/%dtalk.txt' % n, strings([['……'] for g in range(25)]))
w('/t/ptalk.txt', strings([['你好。'] for g in range(10)]))
