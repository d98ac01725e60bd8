# ---- start-up and title (issue 5) ----
# images loaded by the engine's constructor and start-up loader, and the promo set
png('/sp', 240, 320); png('/qq', 240, 320); png('/sbj', 16, 16)
for i in range(37): png('/jm/%d' % i, 32, 32)
for i in range(20): png('/bianMap/%d' % i, 16, 16)
for i in range(48): png('/wz/%d' % i, 32, 16)
for i in range(11): png('/number1/%d' % i, 6, 8)
for i in range(3): png('/flower/%d' % i, 8, 8)
for i in range(21): png('/fm/%d' % i, 64, 64)
for i in range(14): png('/tuijian/%d' % i, 48, 48)
for i in range(8): midi('/%d.mid' % i)

# title animation: /fm.txt group 0 holds the clips {image, x, y, w, h} cut from /fm/<image>;
# /fmClick.txt holds the 30 frames of parts {clip, dx, dy, transform}
w('/fm.txt', rows3([[[i, 0, 0, 64, 64] for i in range(21)]]))
w('/fmClick.txt', rows3([[[i % 21, -32, -32, 0]] for i in range(30)]))

# start-up tables
w('/sjclick.txt', rows2([[0, 0, 0, 16, 16]]))
w('/sj.txt', rows3([[[0, 0, 0, 0]] for i in range(11)]))
w('/action.txt', rows3([[[0] for a in range(30)] for s in range(38)]))
w('/actionEnd.txt', rows3([[[0, 0] for a in range(30)] for s in range(38)]))
w('/ac.txt', rows2([[0] for s in range(38)]))
w('/attackMove.txt', rows2([[0]]))
w('/tattack.txt', rows2([[0]]))
w('/fei.txt', rows2([[0, -1] for a in range(11)]))
w('/weapon.txt', rows2([[i + 1, i % 2, 1 + i % 3, 1 + i, 10 + 5 * i, 5 + 5 * i] for i in range(48)]))
w('/gxprop.txt', rows2([[0, i % 6, 1 + i // 6] for i in range(64)]))
w('/rwclick0.txt', rows2([[0, 0, 16, 16] for i in range(160)]))
w('/attack0.txt', rows2([[] for i in range(40)]))
w('/isattack0.txt', rows2([[-10, -32, 10, 0] for i in range(40)]))
# world map places {x, y, level (1-based)}: the places the code opens (0, 4, 7, 8, 11, 15, 17, 18,
# 19) are the starts of the story's arcs and the town 44; the others are the towns
PLACES = [3, 41, 42, 43, 8, 45, 46, 44, 14, 47, 48, 20, 49, 50, 16, 26, 28, 30, 32, 32]
w('/smallMap.txt', rows2([[60 + 100 * (i % 5), 60 + 90 * (i // 5), lv] for i, lv in enumerate(PLACES)]))
w('/guang.txt', rows3([[[0, 0, 16, 16] for i in range(40)] for g in range(2)]))
w('/guang1.txt', rows3([[[0, 0, 16, 16] for i in range(40)] for g in range(2)]))
w('/wq.txt', rows2([[0, 0, 16, 16] for i in range(40)]))
w('/rwtx.txt', rows2([[0, 0, 0, 16, 16] for i in range(40)]))
# enemyShu: group 0 the stat rows, group 1 rows 0..3 index them by type, row 4 by level
w('/enemyShu.txt', rows3([[[30], [5], [0], [0], [1], [1], [1], [1]], [[0] * 38] * 4 + [[0] * 82]]))
for name in ('eAi', 'eAi2', 'eAttack2Ai'):
    w('/%s.txt' % name, rows3([[[100, 0]] for t in range(38)]))
w('/t/chengju.txt', strings([
    ['成就%d' % (i + 1) for i in range(25)],
    ['%d' % (i + 1) for i in range(25)],
    ['达成条件%d：' % (i + 1) for i in range(25)],
    ['次' for i in range(25)]]))
w('/rwjx/dNamestr.txt', '\n'.join('物品%d' % i for i in range(160)) + '\n')
w('/rwjx/gxsmstr.txt', '\n'.join('物品%d的说明' % i for i in range(160)) + '\n')

# quests: {state, return scene, giver, talk group, scene, goal, item, limit}; five panel lines each
# quests {state, return scene, giver, talk group, scene, goal 1 = defeat every enemy, item, limit}
QUEST_SCENES = [3, 4, 5, 9, 10, 11, 15, 21, 22, 27, 33, 34]
w('/quest.txt', rows2([[0, 41 + i % 10, i % 6, i, sc, 1, 0, -1] for i, sc in enumerate(QUEST_SCENES)]))
w('/t/quest.txt', strings([['任务%d' % (i + 1), '前往第%d关' % sc, '击败所有敌人', '完成后回城', ''] for i, sc in enumerate(QUEST_SCENES)]))
for npc in range(10):
    w('/t/%dtalk.txt' % npc, strings([['请帮我击败第%d关的妖物。' % sc, '完成后回来找我。'] for sc in QUEST_SCENES]))

# the screen's texts (GameScreen: twelve groups) and layouts
w('/ui/text.txt', strings([
    ['加载中……'],
    ['方向键移动，5键攻击', '2键跳跃，0键返回'],
    ['版本 1.0'],
    ['剑法', '刀法', '枪法', '剑气', '刀气', '法术', '身法', '心法'],
    ['前进吧'],
    ['按5键确定', '按0键返回'],
    ['横版动作', '按键提示', '战斗提示'],
    ['宝石%d' % i for i in range(64)],
    ['第%d关' % lv if lv < 41 else '城镇%d' % (lv - 40) for lv in PLACES],
    ['%d' % i for i in range(48)],
    ['%d' % (10 * (i + 1)) for i in range(201)],
    ['已达成']]))
w('/ui/shop.txt', rows2([[0, 3, 89] for i in range(16)]))
w('/ui/loading.uid', '''# loading screen
bar progress0 60 200 200 8 ffcc00 0 0
text textbox0 20 150 280 40 ffffff 0 加载中
''')
w('/ui/sound.uid', '''# sound settings
label label0 120 40 80 16 ffffff 0 音量
bar progress0 60 120 200 8 00cc00 0 50
label label1 10 220 60 16 ffffff 0 确定
label label2 270 220 40 16 ffffff 0 返回
''')
w('/ui/help.uid', '''# help page
label label0 140 10 60 16 ffffff 0 帮助
label label2 270 220 40 16 ffffff 0 返回
''')
w('/ui/about.uid', '''# about page
label label0 140 10 60 16 ffffff 0 关于
label label2 270 220 40 16 ffffff 0 返回
''')
