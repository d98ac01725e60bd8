# ---- start-up and title ----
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
w('/weapon.txt', rows2([[i + 1, i % 2, 1 + i % 3, 1 + i // 2, 10 + 5 * i, 5 + 5 * i] for i in range(48)]))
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
w('/rwjx/dNamestr.txt', '\n'.join('物品%d' % i for i in range(201)) + '\n')
w('/rwjx/gxsmstr.txt', '\n'.join('物品%d的说明' % i for i in range(201)) + '\n')

# quests: {state, return scene, giver, talk group, scene, goal, item, limit}; five panel lines each
# quests {state, return scene, giver, talk group, scene, goal 1 = defeat every enemy, item, limit}
QUEST_SCENES = [3, 4, 5, 9, 10, 11, 15, 21, 22, 27, 33, 34]
w('/quest.txt', rows2([[0, 41 + i % 10, i % 6, i, sc, 1, 1, -1] for i, sc in enumerate(QUEST_SCENES)]))  # reward: item 1
w('/t/quest.txt', strings([['任务%d' % (i + 1), '前往第%d关' % sc, '击败所有敌人', '完成后回城', ''] for i, sc in enumerate(QUEST_SCENES)]))
for npc in range(10):
    w('/t/%dtalk.txt' % npc, strings([['请帮我击败第%d关的妖物。' % sc, '完成后回来找我。'] for sc in QUEST_SCENES]))

# the screen's texts (GameScreen: twelve groups) and layouts
w('/ui/text.txt', strings([
    ['加载中……'],
    ['剧情概述', '春秋时代，吴楚交战，', '少年踏上了除妖之路。', '操作说明', '4、6键或左右键移动',
     '2键或上键跳跃', '1、3键向左、向右跳', '5键攻击、对话、确定', '7、9键施放快捷技能',
     '*键补气血，#键补剑气', '左软键：系统菜单', '右软键：游戏菜单、返回'],
    ['版本 1.0'],
    ['剑法', '刀法', '枪法', '剑气', '刀气', '法术', '身法', '心法'],
    ['前进吧'],
    ['按5键确定', '按0键返回'],
    ['横版动作', '按键提示', '战斗提示'],
    ['宝石%d' % i for i in range(64)],
    ['第%d关' % lv if lv < 41 else '城镇%d' % (lv - 40) for lv in PLACES],
    ['%d' % (i // 4) for i in range(48)],          # 12 weapon pictures (/daoju 12..23, /wq/<n>)
    ['%d' % (10 * (i + 1)) for i in range(201)],
    ['已达成']]))
w('/ui/shop.txt', rows2([[0, 3, 89, 153] for i in range(16)]))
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
# in-game pages: the system menu (state 24; button value 0 go on, 1 save, 2 title,
# 100 + n SMS offer n),
# the shop (33; buttons open 28 buy items, 29 buy weapons, 30 sell), its lists, the trade page
# (40) and the achievements list (39)
w('/ui/system.uid', '''# system menu
label label0 140 10 60 16 ffffff 0 系统
button row0 120 60 80 16 ffffff 0 继续游戏
button row1 120 90 80 16 ffffff 1 保存进度
button row2 120 120 80 16 ffffff 2 返回封面
button row3 120 150 80 16 ffffff 101 短信：铜币
button row4 120 170 80 16 ffffff 102 短信：等级
button row5 120 190 80 16 ffffff 103 短信：秘术
button row6 120 210 80 16 ffffff 104 短信：宝石
label label2 270 220 40 16 ffffff 0 返回
''')
w('/ui/buysell2.uid', '''# the shop
label label0 140 10 60 16 ffffff 0 商店
button row0 120 60 80 16 ffffff 28 购买道具
button row1 120 90 80 16 ffffff 29 购买武器
button row2 120 120 80 16 ffffff 30 出售物品
label label1 100 190 40 16 ffffff 0 铜币
label coins 150 190 80 16 ffffff 0 0
label label2 270 220 40 16 ffffff 0 返回
''')
def _list(title):
    return ('label label0 140 10 60 16 ffffff 0 %s\nlabel page 260 10 50 16 ffffff 0\n' % title
            + ''.join('button row%d 40 %d 240 16 ffffff 0\n' % (i, 34 + 20 * i) for i in range(6))
            + 'text textbox0 40 160 240 32 ffffff 0\nlabel label2 270 220 40 16 ffffff 0 返回\n')
w('/ui/buy.uid', '# shop list to buy from\n' + _list('购买'))
w('/ui/sell.uid', '# shop list to sell from\n' + _list('出售'))
w('/ui/achieve.uid', '# achievements\n' + _list('成就'))
w('/ui/trade.uid', '''# quantity and price; left and right change the quantity
label label0 140 10 60 16 ffffff 0 交易
label name 60 60 200 16 ffffff 0
label label3 60 90 60 16 ffffff 0 数量
label count 130 90 60 16 ffffff 0 1
label label4 60 120 60 16 ffffff 0 价格
label price 130 120 80 16 ffffff 0 0
label label1 60 150 60 16 ffffff 0 铜币
label coins 130 150 80 16 ffffff 0 0
label label5 10 220 60 16 ffffff 0 确定
label label2 270 220 40 16 ffffff 0 返回
''')

# SMS purchases. The SMS form (state 35) for every offer but the weapon: SmsController
# shows the offer's text and price (/ui/smsstate.txt, one group per offer, lines text and price)
# on textbox0 and price; a result sets textbox0 and the images of label20 and label21.
w('/ui/smsstate.uid', '''# SMS purchase
label label0 120 10 80 16 ffffff 0 短信购买
text textbox0 40 50 240 100 ffffff 0
label label3 40 160 60 16 ffffff 0 价格
label price 100 160 180 16 ffffff 0
label label20 10 220 60 16 ffffff 0 确定
label label21 270 220 40 16 ffffff 0 返回
''')
SMS_COUNTS = [2, 1, 1, 2, 1]  # SmsController.counts: messages per offer 0..4
w('/ui/smsstate.txt', strings([
    ['开启完整游戏：第7关以后的关卡和读取进度', '短信%d条' % SMS_COUNTS[0]],
    ['获得20000铜币', '短信%d条' % SMS_COUNTS[1]],
    ['等级提升6级，气血和剑气回满', '短信%d条' % SMS_COUNTS[2]],
    ['学会秘术“风卷残云”', '短信%d条' % SMS_COUNTS[3]],
    ['获得宝石5颗', '短信%d条' % SMS_COUNTS[4]],
    ['礼包：3000铜币和药品', '领取'],
    ['-', '-'],
    ['原地复活，气血和剑气回满', '短信2条'],
    ['-', '-'], ['-', '-'], ['-', '-'], ['-', '-'],
    ['礼包：5000铜币和药品', '领取'],
    ['礼包：10000铜币和药品', '领取']]))
# the weapon form: the pickup's weapon (label22 its name, price its price in coins);
# a bought weapon sets label23's image and textbox0
w('/ui/smswuqi.uid', '''# weapon for coins
label label0 120 10 80 16 ffffff 0 购买武器
label label23 40 50 32 32 ffffff 0
label label22 90 60 200 16 ffffff 0
label label3 40 100 60 16 ffffff 0 价格
label price 100 100 120 16 ffffff 0
text textbox0 40 130 240 60 ffffff 0
label label20 10 220 60 16 ffffff 0 购买
label label21 270 220 40 16 ffffff 0 返回
''')
# The SMS helper's data (stubs/DeviceInfo): group 0 the channel id, group n (1 to 5) string table n,
# the lines SmsController sends: message text, address
w('/sms.txt', strings([['1']] + [['Z600 %d' % n, '00000'] for n in range(1, 6)]))
