#!/usr/bin/env python3
"""Writes the game's data files and blank placeholder art into src/main/resources.

Formats are those the game's own readers take (GameCanvas, TileMap, Actor, Animation.load).
Run from the repository root: python3 tools/gendata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def png(name, w, h, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
    open(os.path.join(OUT, name), 'wb').write(data)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def indexed(name, entries):
    """A short count n, n ints (end of each entry, counted from the end of the table), entries."""
    ends, end = [], 0
    for e in entries:
        end += len(e)
        ends.append(end)
    data = struct.pack('>H', len(entries)) + b''.join(struct.pack('>i', x) for x in ends) + b''.join(entries)
    open(os.path.join(OUT, name), 'wb').write(data)


TEXTS = {
    0: '第一关 沙漠风暴\n敌军在沙漠中集结，消灭他们。',
    1: '第二关 油田争夺\n夺回被敌军占领的油田。',
    2: '第三关 城市巷战\n清除城中的敌军据点。',
    3: '第四关 港口突袭\n摧毁港口的防御工事。',
    4: '第五关 最终决战\n击败敌军的指挥部。',
    5: '第一关开始！\n方向键移动坦克，5键机枪，7/9键导弹，*/#键炸弹，左软键暂停。',
    6: '第二关开始！\n小心油田中的炮台。',
    7: '第三关开始！\n巷战中注意躲避子弹。',
    8: '第四关开始！\n港口防守严密。',
    9: '第五关开始！\n最后的战斗。',
    10: '操作说明：\n方向键移动坦克，5键切换机枪，7/9键切换导弹，*/#键投放炸弹，0键查看帮助，左软键暂停。',
    11: '警告：沙漠首领出现！', 12: '警告：油田首领出现！', 13: '警告：城市首领出现！',
    14: '警告：港口首领出现！', 15: '警告：敌军指挥官出现！', 16: '警告：敌军首领出现！',
    17: '第一关完成！', 18: '第二关完成！', 19: '第三关完成！', 20: '第四关完成！',
    21: '第五关完成！', 22: '突围成功！',
    23: '帮助1/3\n方向键移动坦克，坦克朝移动方向开火。',
    24: '帮助2/3\n5键切换机枪，7键和9键切换导弹，*键和#键投放炸弹清除全屏子弹。',
    25: '帮助3/3\n拾取道具可以恢复生命、增加炸弹或升级武器。',
    27: '继续游戏', 28: '声音', 29: '重新开始本关', 30: '帮助', 31: '主菜单', 32: '退出游戏',
    33: '确定返回主菜单吗？', 34: '确定退出游戏吗？', 35: '游戏结束',
    36: '报告：前方发现敌军！', 37: '报告：敌军火力增强！', 38: '报告：注意补给！',
    39: '报告：桥梁已被炸毁！', 40: '报告：敌军援兵到达！', 41: '报告：敌军首领就在前方！',
    42: '新游戏', 44: '选择关卡', 46: '高分榜', 48: '关于',
    51: '是', 52: '否', 53: '开始新游戏将覆盖已保存的进度，确定吗？', 54: '确定', 55: '下一页',
    56: '返回', 57: '是否开启声音？', 58: '轻型坦克', 59: '中型坦克', 60: '重型坦克',
    62: '速度', 63: '火力', 64: '装甲', 65: '沿着道路向北推进，消灭沿途的敌人。',
    66: '确定重新开始本关吗？', 67: '返回', 71: '故事模式', 72: '得分:', 77: '选择',
}

# Texture index = animation index = actor kind; 30 is the tile set.
TANK, ENEMY, BOSS, ITEM, FX = 'tank.png', 'enemy.png', 'boss.png', 'item.png', 'fx.png'
TEXTURES = [TANK] * 3 + [ENEMY] + [BOSS] * 5 + [ENEMY] * 2 + [ITEM] + [ENEMY] * 8 + [BOSS] \
    + [ENEMY] * 2 + [FX] + [ENEMY] + [ITEM] + [FX] * 4 + ['tiles.png']
SIZES = {TANK: (24, 24), ENEMY: (24, 24), BOSS: (64, 48), ITEM: (16, 16), FX: (32, 32)}


def anim(kind, sequences, frames=1, chain=None, motion=None):
    """One animation: frames share the texture's whole image; each sequence plays all frames."""
    w, h = SIZES[TEXTURES[kind]]
    if kind in (26, 28, 29):
        w, h = 16, 16
    out = struct.pack('>BB', kind, frames)
    for _ in range(frames):
        out += struct.pack('>hhhhbb', 0, 0, w, h, -(w // 2), -(h // 2))
        out += struct.pack('>bbbb', -(w // 2) + 2, -(h // 2) + 2, w // 2 - 2, h // 2 - 2)
    out += struct.pack('>B', sequences)
    for s in range(sequences):
        out += struct.pack('>B', frames) + b''.join(struct.pack('>BB', f, 3) for f in range(frames))
        nxt = chain(s) if chain else s
        out += struct.pack('>B', nxt) + struct.pack('>bbbb', *(motion(s) if motion else (0, 0, 0, 0)))
    return out


def animations():
    out = []
    for k in range(30):
        if k <= 2:
            out.append(anim(k, 12))
        elif k in (15, 19):
            out.append(anim(k, 4, chain=lambda s: 4 if s == 3 else s))
        elif k == 11:
            out.append(anim(k, 5))
        elif k == 25:
            out.append(anim(k, 2))
        elif k == 26:
            out.append(anim(k, 6, frames=3))
        elif k in (27, 29):
            out.append(anim(k, 1, frames=2))
        elif k == 28:
            out.append(anim(k, 1, frames=4))
        else:
            out.append(anim(k, 8))
    return struct.pack('>H', len(out)) + b''.join(out)


COLS, ROWS = 15, 120


def game_map():
    tiles = [0] * (COLS * ROWS)
    # A few blocking blocks: gaps (-1) block and are drawn black.
    for r0, c0 in ((100, 2), (100, 11), (70, 5), (45, 10), (20, 2)):
        for r in range(r0, r0 + 2):
            for c in range(c0, c0 + 2):
                tiles[r * COLS + c] = -1
    return struct.pack('>BHHHHH', 0, 30, COLS, ROWS, 16, 16) + b''.join(struct.pack('>h', t) for t in tiles)


def actor(kind, seq, flags, x, y, health):
    body = struct.pack('>BBBB', kind, seq, flags, 1) + struct.pack('>hhhhhh', x, y, x - 20, y - 20, x + 20, y + 20)
    return struct.pack('>H', len(body) + 1) + body + bytes([health])


def scene(stage):
    boss = 20 if stage == 5 else 4 + stage
    actors = [
        actor(0, 0, 16 | 8, 120, 1880, 50),
        actor(11, 0, 16 | 32, 60, 1820, 1), actor(11, 1, 16 | 32, 180, 1820, 1),
        actor(3, 0, 16, 120, 1700, 20),
        actor(12, 0, 16 | 32, 200, 1560, 10),
        actor(11, 2, 16 | 32, 60, 1500, 1),
        actor(13, 0, 16, 60, 1300, 40),
        actor(11, 3, 16 | 32, 180, 1200, 1),
        actor(15, 0, 16, 120, 1050, 20),
        actor(11, 4, 16 | 32, 60, 950, 1),
        actor(17, 0, 16, 180, 800, 30),
        actor(25, 0, 16 | 32, 60, 700, 1), actor(25, 1, 16 | 32, 180, 600, 1),
        actor(3, 0, 16, 60, 450, 20),
        actor(boss, 0, 16, 120, 200, 200),
    ]
    return struct.pack('>H', len(actors)) + b''.join(actors), [0, 3, 11, 12, 13, 15, 17, 25, boss]


def main():
    os.makedirs(OUT, exist_ok=True)
    n = max(TEXTS) + 1
    open(os.path.join(OUT, 'txt.bin'), 'wb').write(struct.pack('>h', n) + b''.join(utf(TEXTS.get(i, '')) for i in range(n)))
    stages = [b'\0'] * 6
    names = struct.pack('>B', len(TEXTURES)) + b''.join(utf(t) for t in TEXTURES)
    indexed('str.bin', stages + [names])
    indexed('anim.bin', [animations()])
    scenes = [scene(s) for s in range(6)]
    addi = struct.pack('>B', 6) + b''.join(struct.pack('>B', len(k)) + bytes(k) for _, k in scenes)
    indexed('addi.bin', [addi])
    indexed('map.bin', [game_map()] * 6)
    indexed('scn.bin', [s for s, _ in scenes])
    for name, (w, h) in SIZES.items():
        png(name, w, h, {TANK: (40, 200, 60), ENEMY: (200, 40, 40), BOSS: (150, 40, 180),
                         ITEM: (240, 220, 40), FX: (250, 140, 30)}[name])
    png('tiles.png', 16, 16, (150, 130, 90))
    # GameScene's images, MainMenuScreen's, the name-entry font and the star.
    for name, w, h, rgb in (
            ('bullet.png', 48, 32, (255, 255, 120)), ('1.png', 32, 32, (255, 80, 80)),
            ('tou.png', 40, 40, (90, 120, 160)), ('ming.png', 20, 16, (60, 200, 60)),
            ('zhadan.png', 24, 10, (255, 160, 40)), ('2.png', 40, 16, (255, 90, 200)),
            ('3.png', 40, 40, (120, 220, 255)), ('zhadankeng.png', 24, 24, (90, 70, 50)),
            ('hpTou.png', 40, 16, (70, 70, 90)), ('6.png', 16, 14, (255, 200, 200)),
            ('5.png', 40, 26, (200, 255, 200)), ('fashexiaoguo.png', 16, 16, (255, 255, 255)),
            ('danhua.png', 28, 9, (230, 230, 60)), ('sui.png', 46, 32, (60, 50, 40)),
            ('logo.png', 60, 80, (30, 60, 40)), ('tiezi.png', 94, 242, (180, 160, 110)),
            ('p1.png', 49, 29, (40, 200, 60)), ('p2.png', 56, 32, (40, 180, 120)),
            ('p3.png', 53, 29, (40, 160, 180)), ('g.png', 16, 16, (100, 100, 100)),
            ('gate.png', 60, 200, (110, 90, 60)), ('font.png', 308, 14, (255, 255, 255)),
            ('star.png', 12, 12, (255, 220, 0))):
        png(name, w, h, rgb)


if __name__ == '__main__':
    main()
