#!/usr/bin/env python3
"""Stand-in for the shop platform's servers, which can't be had here.

One small program plays every host the app calls: each shop's JSON API (under https://<shop domain>/json/...
and https://api<shopId>.lnwshop.com/json/...), the platform's search, categories, featured shops and forum,
the account pages (web login, Facebook token exchange, profile), the message and notification feeds (JSONP),
the slip upload host, the blog feed (RSS), a search page that links to product pages, a payment gateway page
and an image host (any *.png/*.jpg path gets a small solid-colour PNG). It reads its shops, products, users and
posts from data.json and keeps carts, orders, payments, posts, joins, favourites and sessions in memory, so every
answer is computed from the data and what the app did before.

Run from the project root:  python3 stubs/server/shop_server.py
It serves HTTPS on 127.0.0.1:443 (cert.pem/key.pem, made by stubs/make-cert.sh) and HTTP on 127.0.0.1:80,
routing by the Host header. GET /__reset on any host reloads data.json and drops all state.
Python 3 standard library only.
"""
import datetime
import hashlib
import html
import json
import math
import os
import re
import secrets
import ssl
import struct
import sys
import threading
import traceback
import zlib
from email.utils import format_datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
IMG = 'https://images.storefront.example/'
UPLOAD_URL = 'https://files.example/shop/main/upload_get'
PLATFORM = {'api.lnwshop.com', 'api.storefront.example', 'www.storefront.example', 'api.shopforum.example',
            'api.shop.example', 'api.shop-host.example'}
PAGE_SHOWROOM, PAGE = 30, 20
PAGE_SHOPS = 3  # the platform's shop search: short pages, so that the few demo shops still take more than one
LOCK = threading.RLock()
D = {}   # data.json; posts, orders, payments, joins, favourites and messages are added to it
S = {}   # sessions (token -> user id), carts, uploaded files, id counter
IX = {}  # look-up tables over D


def load():
    with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
        D.clear()
        D.update(json.load(f))
    S.clear()
    S.update(sessions={u['token']: u['id'] for u in D['users']}, carts={}, files={}, next=3000)
    IX.clear()
    IX.update(shop={s['id']: s for s in D['shops']}, user={u['id']: u for u in D['users']}, host={}, product={},
              topic={t['id']: t for t in D['forum_topics']})
    for s in D['shops']:
        IX['host'][s['domain']] = IX['host']['api%s.lnwshop.com' % s['id']] = s
        for p in s['products']:
            IX['product'][p['id']] = (s, p, None)
            for v in p.get('subs', []):
                IX['product'][v['id']] = (s, v, p)
        for t in s['topics']:
            t['shop'] = s['id']
            IX['topic'][t['id']] = t


# ---------------------------------------------------------------- small helpers

NOT_LOGIN = {'error': 1, 'login': 0, 'error_key': 'NOT_LOGIN'}


def fail(key):
    return {'error': 1, 'login': 1, 'error_key': key}


def next_id():
    S['next'] += 1
    return str(S['next'])


def now(fmt='%Y-%m-%d %H:%M:%S'):
    return datetime.datetime.now().strftime(fmt)


def img(name):
    return name if not name or '://' in name else IMG + name + '.png'


def money(x):
    return '%.2f' % x


def plain(h):
    return re.sub(r'<[^>]+>', '', h or '')


def num(v, default=0):
    try:
        return int(v)
    except (TypeError, ValueError):
        return default


def page_of(items, page, size=PAGE):
    page = max(1, page)
    return items[(page - 1) * size:page * size]


def page_html(title, body):
    doc = '<!DOCTYPE html><html><head><meta charset="utf-8"><title>%s</title></head><body><h1>%s</h1>%s</body></html>'
    return 200, 'text/html; charset=utf-8', (doc % (html.escape(title), html.escape(title), body)).encode(), {}


def redirect(location):
    return 302, 'text/html; charset=utf-8', b'', {'Location': location}


def notify(u, kind, message, url):
    u['messages'].insert(0, {'notification_id': next_id(), 'type': kind, 'time': now(), 'message': message,
                             'extra': {'url': url}})


def png(name):
    """A 24x24 PNG of one colour taken from the file name."""
    rgb = bytes(48 + b % 176 for b in hashlib.md5(name.encode()).digest()[:3])
    raw = b''.join(b'\x00' + rgb * 24 for _ in range(24))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 24, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


# ---------------------------------------------------------------- shops and products

def shop_item(s):
    return {'id': s['id'], 'shop_id': s['id'], 'name': s['name'], 'shopname': s['name'], 'desc': plain(s['desc']),
            'description': s['desc'], 'domain': s['domain'], 'url': 'http://%s/' % s['domain'],
            'avatar': img(s['avatar']), 'stat': {'pageviews': str(s['visits']), 'opendate': s['opendate']}}


def join_num(s):
    return s['join_num'] + len(s['members'])


def sell_status(p):
    if p.get('subs'):
        return 'availability' if any(v['stock'] > 0 for v in p['subs']) else 'soldout'
    return p.get('sell_status') or ('availability' if p.get('stock', 0) > 0 else 'soldout')


def product_row(s, p, parent=None):
    base = parent or p
    images = [img(i) for i in (p.get('images') or base['images'])]
    row = {'id': p['id'], 'name': p['name'], 'price': p.get('price'), 'price_old': p.get('price_old'),
           'sell_status': sell_status(p), 'status': base.get('status'), 'has_sub': '1' if p.get('subs') else '0',
           'images': images, 'thumbnails': images, 'url': 'http://%s/product/%s' % (s['domain'], p['id'])}
    if p.get('subs'):
        row['subproducts'] = [product_row(s, v, p) for v in p['subs']]
    return row


def product_full(s, p, parent):
    base = parent or p
    row = product_row(s, p, parent)
    scores = [num(r['score']) for r in p.get('reviews', [])]
    relateds = [product_row(s, x) for x in s['products'] if x['cat'] == base['cat'] and x is not base][:4]
    row.update(description=base.get('description'), code=p.get('code') or base.get('code'),
               weight=p.get('weight') or base.get('weight') or '0', barcode=p.get('barcode') or base.get('barcode'),
               attr=p.get('attr') or {}, is_preorder=bool(base.get('is_preorder')),
               rating=round(sum(scores) / len(scores), 1) if scores else 0, total_review=len(scores),
               reviews=[dict(r, user_avatar=img(r['user_avatar'])) for r in p.get('reviews', [])],
               discusses=[dict(d, user_avatar=img(d['user_avatar']),
                               answers=[dict(a, user_avatar=img(a['user_avatar'])) for a in d['answers']])
                          for d in p.get('discusses', [])],
               relateds=relateds)
    if parent:
        row['parent_id'] = parent['id']
    return row


def shop_product(r, pid):
    hit = IX['product'].get(pid)
    return hit if hit and (r.shop is None or hit[0] is r.shop) else None


def category_ids(cats, cid):
    ids = {cid}
    for c in cats:
        if c['parent'] in ids and c['id'] not in ids:
            ids |= category_ids(cats, c['id'])
    return ids


# ---------------------------------------------------------------- cart

def cart_of(s, u):
    return S['carts'].setdefault((u['id'], s['id']), {'lines': {}, 'lock': 0, 'ship': None, 'coupon': None})


def cart_little(s, u):
    if not u:
        return {'quantity': 0, 'lock': 0}
    c = cart_of(s, u)
    return {'quantity': sum(c['lines'].values()), 'lock': c['lock']}


def coupon_json(s, cp, total):
    errors = ['MIN_PRICE %s' % cp['min_price']] if total < cp['min_price'] else []
    if cp['end_date'] < now('%Y-%m-%d'):
        errors.append('EXPIRED')
    config = {k: cp[k] for k in ('name', 'discount_type', 'discount_value', 'coupon_style')}
    config.update(end_date_text='ใช้ได้ถึง ' + cp['end_date'], url='http://%s/coupon/%s' % (s['domain'], cp['id']))
    return {'id': cp['id'], 'code': cp['code'], 'config': config, 'errors': errors}


def ship_types(s, weight, quantity, free):
    types = {}
    for t in s['shipping']:
        if t['format'] == 'weight':
            price = 'x' if weight > t.get('max', weight) else t['base'] + t['step'] * (max(1, math.ceil(weight / 1000)) - 1)
        else:
            price = t['base'] + t['step'] * (quantity - 1)
        types[t['id']] = {'id': t['id'], 'name': t['name'], 'type': t['type'], 'format': t['format'],
                          'price': 0 if free and price != 'x' else price}
    return types


def cart_json(s, u):
    c = cart_of(s, u)
    products, total, weight, quantity = {}, 0.0, 0, 0
    for pid, n in c['lines'].items():
        _, p, parent = IX['product'][pid]
        price = float(p['price'])
        total, quantity = total + price * n, quantity + n
        weight += num(p.get('weight') or (parent or p).get('weight')) * n
        products[pid] = {'id': pid, 'name': p['name'], 'image': img((p.get('images') or parent['images'])[0]),
                         'price': money(price), 'quantity': str(n), 'amount': money(price * n),
                         'sell_status': sell_status(p)}
    cp = next((x for x in s['coupons'] if x['id'] == c['coupon']), None)
    coupon = coupon_json(s, cp, total) if cp else None
    discount, free = 0.0, False
    if coupon and not coupon['errors']:
        value = float(cp['discount_value'])
        discount = {'discount_price': min(total, value), 'discount_percent': round(total * value / 100, 2)}.get(
            cp['discount_type'], 0.0)
        free = cp['discount_type'] == 'free_shipping'
    ships = ship_types(s, weight, quantity, free) if quantity else {}
    usable = [k for k, t in ships.items() if t['price'] != 'x']
    chosen = c['ship'] if c['ship'] in usable else (usable[0] if usable else None)
    shipping = ships[chosen]['price'] if chosen else 0
    mine = [x for x in s['coupons'] if x['id'] in u.get('coupons', {}).get(s['id'], [])]
    return {'quantity': quantity, 'lock': c['lock'], 'products': products or [], 'shipping_types': ships or [],
            'shipping_type_id': chosen,
            'price': {'product': money(total), 'discount': money(discount), 'beforeshipping': money(total - discount),
                      'shipping': money(shipping), 'total': money(total - discount + shipping)},
            'discounts': [{'name': 'คูปอง ' + cp['name'], 'value': money(discount)}] if discount else [],
            'coupons': {'C' + cp['id']: coupon} if coupon else [],
            'mycoupons': [coupon_json(s, x, total) for x in mine]}


def cart_read(r):
    if not r.user:
        return NOT_LOGIN
    return {'error': 0, 'coupon_enabled': 1 if r.shop['coupons'] else 0, 'cart': cart_json(r.shop, r.user)}


def cart_change(r, name):
    """The cart_* POSTs: they all need a login and answer with the recomputed cart."""
    s, u = r.shop, r.user
    if not u:
        return NOT_LOGIN
    c, f = cart_of(s, u), r.f
    pid = f.get('product_id', '')
    if name in ('cart_add_product', 'cart_set_product', 'cart_remove_product') and c['lock']:
        return fail('CART_LOCKED')
    if name in ('cart_add_product', 'cart_set_product'):
        hit = shop_product(r, pid)
        if not hit:
            return fail('PRODUCT_NOT_FOUND')
        p = hit[1]
        if p.get('subs'):
            return fail('SELECT_SUBPRODUCT')
        if name == 'cart_set_product' and pid not in c['lines']:
            return fail('NOT_IN_CART')
        want = num(f.get('quantity'), 1) + (c['lines'].get(pid, 0) if name == 'cart_add_product' else 0)
        if want <= 0:
            return fail('BAD_QUANTITY')
        if sell_status(p) != 'availability' or want > p['stock']:
            return fail('NOSTOCK')
        c['lines'][pid] = want
    elif name == 'cart_remove_product':
        if c['lines'].pop(pid, None) is None:
            return fail('NOT_IN_CART')
    elif name == 'cart_checkout':
        cart = cart_json(s, u)
        if not c['lines']:
            return fail('CART_EMPTY')
        ship = cart['shipping_types'] and cart['shipping_types'].get(f.get('shipping_type'))
        if not ship or ship['price'] == 'x':
            return fail('SHIPPING_NOT_AVAILABLE')
        if any(IX['product'][k][1]['stock'] < n for k, n in c['lines'].items()):
            return fail('NOSTOCK')
        c['ship'], c['lock'] = ship['id'], 1
    elif name in ('cart_set_coupon_code', 'cart_set_coupon_id'):
        if name.endswith('code'):
            code = f.get('code', '').strip().lower()
            cp = next((x for x in s['coupons'] if x['code'] and x['code'].lower() == code), None)
        else:
            cp = next((x for x in s['coupons'] if x['id'] == f.get('id')
                       and x['id'] in u.get('coupons', {}).get(s['id'], [])), None)
        if not cp or cp['end_date'] < now('%Y-%m-%d'):
            return fail('COUPON_NOT_FOUND')
        c['coupon'] = cp['id']
    else:  # cart_remove_coupon_code / cart_remove_coupon_id
        cp = next((x for x in s['coupons'] if x['id'] == c['coupon']), None)
        given = f.get('code', '').lower() if name.endswith('code') else f.get('id')
        if not cp or given != ((cp['code'] or '').lower() if name.endswith('code') else cp['id']):
            return fail('COUPON_NOT_IN_CART')
        c['coupon'] = None
    return {'error': 0, 'cart': cart_json(s, u)}


def cart_unlock(r):
    if not r.user:
        return NOT_LOGIN
    cart_of(r.shop, r.user)['lock'] = 0
    return {'error': 0, 'cart': cart_little(r.shop, r.user)}


def cart_address(r):
    return {'error': 0, 'addresses': r.user['addresses']} if r.user else NOT_LOGIN


def cart_confirm(r):
    s, u = r.shop, r.user
    if not u:
        return NOT_LOGIN
    c = cart_of(s, u)
    if not c['lines']:
        return fail('CART_EMPTY')
    if not c['lock'] or not c['ship']:
        return fail('CART_NOT_CHECKOUT')
    address = next((a for a in u['addresses'] if a['id'] == r.f.get('address_id')), None)
    if not address:
        return fail('ADDRESS_NOT_FOUND')
    if any(IX['product'][k][1]['stock'] < n for k, n in c['lines'].items()):
        return fail('NOSTOCK')
    cart = cart_json(s, u)
    ship = cart['shipping_types'][cart['shipping_type_id']]
    order = {'id': next_id(), 'shop': s['id'], 'user': u['id'], 'status': 'wait_payment', 'time': now(),
             'channel': 'android', 'lnwpay_flag': s['lnwpay_flag'], 'discount': float(cart['price']['discount']),
             'lines': [{'id': k, 'quantity': n, 'price': float(IX['product'][k][1]['price'])} for k, n in c['lines'].items()],
             'shipping': {'id': ship['id'], 'name': ship['name'] or ship['type'], 'price': ship['price']},
             'address': {k: address[k] for k in ('name', 'address', 'tel')}}
    D['orders'].append(order)
    for k, n in c['lines'].items():
        IX['product'][k][1]['stock'] -= n
    mine = u.get('coupons', {}).get(s['id'], [])
    if c['coupon'] in mine:
        mine.remove(c['coupon'])
    S['carts'].pop((u['id'], s['id']))
    notify(u, 'order/new', '[b]%s[/b] received your order [b]#%s[/b]' % (s['name'], order['id']),
           'http://%s/order/%s' % (s['domain'], order['id']))
    return {'error': 0, 'order': {'id': order['id'], 'price': order_json(order)['price']}}


# ---------------------------------------------------------------- orders and payments

def order_json(o):
    lines, total = [], 0.0
    for line in o['lines']:
        _, p, parent = IX['product'][line['id']]
        total += line['price'] * line['quantity']
        row = {'id': line['id'], 'name': p['name'], 'price': money(line['price']), 'quantity': str(line['quantity']),
               'amount': money(line['price'] * line['quantity']), 'images': img((p.get('images') or parent['images'])[0])}
        if parent:
            row['parent_id'] = parent['id']
        lines.append(row)
    return {'id': o['id'], 'status': o['status'], 'time': o['time'], 'channel': o['channel'],
            'lnwpay_flag': o['lnwpay_flag'], 'product_price': money(total), 'discount': money(o['discount']),
            'shipping': dict(o['shipping'], price=money(o['shipping']['price'])),
            'price': money(total - o['discount'] + o['shipping']['price']), 'address': o['address'], 'products': lines}


def payment_json(pm):
    return {k: v for k, v in pm.items() if k not in ('shop', 'user')}


def mine(r, items):
    return sorted((x for x in items if x['shop'] == r.shop['id'] and x['user'] == r.user['id']),
                  key=lambda x: (x.get('inform_date') or x['time'], num(x['id'])), reverse=True)


def orders(r):
    if not r.user:
        return NOT_LOGIN
    found = mine(r, D['orders'])
    return {'error': 0, 'order_num': str(len(found)), 'orders': [order_json(o) for o in found]}


def payments(r):
    if not r.user:
        return NOT_LOGIN
    found = mine(r, D['payments'])
    return {'error': 0, 'order_num': str(len(found)), 'payments': [payment_json(p) for p in found]}


def order(r, oid):
    if not r.user:
        return NOT_LOGIN
    o = next((x for x in mine(r, D['orders']) if x['id'] == oid), None)
    return {'error': 0, 'order': order_json(o)} if o else fail('ORDER_NOT_FOUND')


def payable(r):
    ids = re.findall(r'\d+', r.f.get('orders', ''))
    found = [o for o in mine(r, D['orders']) if o['id'] in ids]
    if not ids or len(found) != len(set(ids)):
        return None, fail('ORDER_NOT_FOUND')
    if any(o['status'] != 'wait_payment' for o in found):
        return None, fail('ORDER_NOT_WAIT_PAYMENT')
    return found, None


def new_payment(r, found, amount, bank, date, time, status='wait_check'):
    pm = {'id': next_id(), 'shop': r.shop['id'], 'user': r.user['id'], 'order_ids': [o['id'] for o in found],
          'status': status, 'inform_date': now(), 'amount': money(amount), 'date': date, 'time': time, 'bank': bank,
          'file': r.f.get('file', ''), 'detail': r.f.get('detail', '')}
    D['payments'].append(pm)
    return pm


def inform_bank(r):
    s = r.shop
    if not s['banks']:
        return {'error': 1, 'error_key': 'NO_BANK'}
    return {'error': 0, 'upload_url': UPLOAD_URL, 'upload_data': {'path': 'slips/' + s['id'], 'web_id': s['id']},
            'banks': s['banks']}


def inform_bank_submit(r):
    if not r.user:
        return NOT_LOGIN
    found, err = payable(r)
    if err:
        return err
    given = r.f.get('bank', '').replace('-', '')
    bank = next((b for b in r.shop['banks'] if given in (b['id'], b['number'])), None)
    if not bank:
        return fail('BANK_NOT_FOUND')
    try:
        amount = float(r.f.get('amount', ''))
    except ValueError:
        return fail('BAD_AMOUNT')
    if amount <= 0 or not r.f.get('date'):
        return fail('BAD_AMOUNT' if amount <= 0 else 'BAD_DATE')
    pm = new_payment(r, found, amount, {'key': bank['key'], 'number': bank['number']}, r.f['date'],
                     '%02d:%02d:00' % (num(r.f.get('hour')), num(r.f.get('min'))))
    for o in found:
        o['status'] = 'wait_payment_verify'
    notify(r.user, 'payment/inform', '[b]%s[/b] received your payment report [b]PID %s[/b]' % (r.shop['name'], pm['id']),
           'http://%s/payment/%s' % (r.shop['domain'], pm['id']))
    return {'error': 0, 'payment': payment_json(pm)}


def inform_pay(r, kind):
    if not r.user:
        return NOT_LOGIN
    fee = r.shop.get(kind)
    if not fee:
        return fail('CHANNEL_NOT_AVAILABLE')
    waiting = [order_json(o) for o in mine(r, D['orders']) if o['status'] == 'wait_payment']
    return {'error': 0, 'orders': waiting, kind: {'const_fee': float(fee['const_fee']),
                                                   'percent_fee': float(fee['percent_fee']),
                                                   'currency_code': fee['currency_code']}}


def inform_pay_submit(r, kind):
    if not r.user:
        return NOT_LOGIN
    fee = r.shop.get(kind)
    if not fee:
        return fail('CHANNEL_NOT_AVAILABLE')
    found, err = payable(r)
    if err:
        return err
    total = sum(float(order_json(o)['price']) for o in found)
    try:
        if abs(float(r.f.get('amount', '')) - total) > 0.01:
            return fail('AMOUNT_MISMATCH')
    except ValueError:
        return fail('BAD_AMOUNT')
    gross = (total + float(fee['const_fee'])) * 100 / (100 - float(fee['percent_fee']))
    pm = new_payment(r, found, gross, {'key': kind, 'number': r.user['profile']['email']}, now('%Y-%m-%d'),
                     now('%H:%M:00'))
    return {'error': 0, 'url': 'https://%s/gateway/%s' % (r.host, kind),
            'post': {'ref': pm['id'], 'amount': money(gross), 'currency': fee['currency_code'],
                     'item': 'orders-' + '-'.join(pm['order_ids'])}}


def gateway(r, kind, pay=None):
    ref = r.f.get('ref') or r.q.get('ref')
    pm = next((p for p in D['payments'] if p['id'] == ref and p['bank']['key'] == kind), None)
    if not pm:
        return page_html('Payment gateway', '<p>Unknown payment reference.</p>')
    if pay:
        pm['status'] = 'accept'
        for o in D['orders']:
            if o['id'] in pm['order_ids']:
                o['status'] = 'wait_send'
        return page_html('Payment complete', '<p>Paid %s %s for %s.</p>' % (pm['amount'], 'THB', ', '.join(pm['order_ids'])))
    form = ('<p>Pay <b>%s THB</b> to %s for order %s by %s.</p><form method="post" action="/gateway/%s/pay">'
            '<input type="hidden" name="ref" value="%s"><button type="submit">Pay</button></form>')
    return page_html('Payment gateway', form % (pm['amount'], html.escape(IX['shop'][pm['shop']]['name']),
                                                ', '.join(pm['order_ids']), kind, kind, pm['id']))


# ---------------------------------------------------------------- shop pages

def shopinfo(r):
    s = r.shop
    info = shop_item(s)
    info.update(error=0, mobile=s['mobile'], email=s['email'], addresses=s['addresses'], sell_status='open',
                lnwpay_flag=s['lnwpay_flag'], is_lnwpay_lite=0, inactive_day=s['inactive_day'],
                verify_level=s['verify_level'], verify_badge=s['verify_badge'], join_num=str(join_num(s)),
                stat_visits=str(s['visits']), stat_opendate=s['opendate'], cart=cart_little(s, r.user))
    if s.get('social'):
        info['social'] = s['social']
    return info


def showroom(r, kind, page=None):
    found = [p for p in r.shop['products'] if p.get('status') == kind]
    return {'error': 0, 'product_num': len(found),
            'products': [product_row(r.shop, p) for p in page_of(found, num(page, 1), PAGE_SHOWROOM)]}


def shop_category(r, cid=None, page=None):
    s, cid = r.shop, cid or '0'
    cats = s['categories']
    cat = next((c for c in cats if c['id'] == cid), None)
    if cid != '0' and not cat:
        return fail('CATEGORY_NOT_FOUND')

    def products_in(c_id):
        ids = category_ids(cats, c_id)
        return [p for p in s['products'] if c_id == '0' or p['cat'] in ids]
    found, page = products_in(cid), num(page, 1)
    res = {'error': 0, 'category': {'id': cid, 'name': cat['name'] if cat else s['name'], 'product_num': len(found)},
           'products': [product_row(s, p) for p in page_of(found, page)]}
    if page == 1:
        res['categories'] = [{'id': c['id'], 'name': c['name'], 'image': img(c['image']),
                              'product_num': str(len(products_in(c['id'])))} for c in cats if c['parent'] == cid]
        res['cart'] = cart_little(s, r.user)
    return res


def shop_search(r, page=None):
    q = r.q.get('q', '').strip().lower()
    found = [p for p in r.shop['products'] if q in plain(p['name']).lower() or q == (p.get('code') or '').lower()]
    if r.q.get('sort') == 'name':
        found.sort(key=lambda p: plain(p['name']).lower())
    return {'error': 0, 'product_num': len(found),
            'products': [product_row(r.shop, p) for p in page_of(found, num(page, 1))]}


def product(r, pid):
    hit = shop_product(r, pid)
    if not hit:
        return fail('PRODUCT_NOT_FOUND')
    s, p, parent = hit
    full, tops = product_full(s, p, parent), s['products']
    i = tops.index(parent or p)
    return {'error': 0, 'product': full, 'relateds': full['relateds'],
            'next': tops[i + 1]['id'] if i + 1 < len(tops) else None, 'prev': tops[i - 1]['id'] if i else None,
            'cart': cart_little(s, r.user)}


def is_join(r):
    if not r.user:
        return dict(NOT_LOGIN, is_join=0)
    return {'error': 0, 'is_join': 1 if r.user['id'] in r.shop['members'] else 0}


def join(r, act):
    if not r.user:
        return NOT_LOGIN
    members, uid = r.shop['members'], r.user['id']
    if act == 'join_member' and uid not in members:
        members.append(uid)
    if act == 'unjoin_member' and uid in members:
        members.remove(uid)
    return {'error': 0, 'is_join': 1 if uid in members else 0, 'join_num': str(join_num(r.shop))}


def favourite(r, act):
    if not r.user:
        return NOT_LOGIN
    favs, sid = r.user['favshops'], r.shop['id']
    if act == 'add_favshop' and sid not in favs:
        favs.append(sid)
    if act == 'remove_favshop' and sid in favs:
        favs.remove(sid)
    return {'error': 0}


def how2order(r):
    return {'error': 0, 'how2order': r.shop['how2order']}


def how2pay(r):
    s = r.shop
    return {'error': 0, 'how2pay': s['how2pay'], 'banks': s['banks'], 'paypal': s['paypal'], 'payatall': s['payatall']}


def articles(r, page):
    if 'articles' not in r.shop:
        return {'error': 1, 'error_key': 'ARTICLE-IS_HIDE'}
    found = sorted(r.shop['articles'], key=lambda a: a['date'], reverse=True)
    return {'error': 0, 'articles': [dict(a, content=plain(a['content'])[:120], image=img(a['image']))
                                     for a in page_of(found, num(page, 1), 10)]}


def article(r, aid):
    a = next((x for x in r.shop.get('articles', []) if x['id'] == aid), None)
    return {'error': 0, 'article': dict(a, image=img(a['image']))} if a else {'error': 1, 'error_key': 'ARTICLE_NOT_FOUND'}


def send_message(r):
    f = {k: r.f.get(k, '').strip() for k in ('name', 'telno', 'email', 'subject', 'message')}
    missing = [k for k, v in f.items() if not v]
    if missing:
        return {'error': 1, 'error_key': 'MISSING_' + missing[0].upper()}
    if not re.fullmatch(r'[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\.[A-Za-z]{2,}', f['email']):
        return {'error': 1, 'error_key': 'INVALID_EMAIL'}
    D.setdefault('inbox', []).append(dict(f, shop=r.shop and r.shop['id'], time=now()))
    sender = r.user or next((u for u in D['users'] if u['profile']['email'] == f['email']), None)
    if sender:
        notify(sender, 'contact_us', '[b]%s[/b] received your message [b]%s[/b]'
               % (r.shop['name'] if r.shop else 'Shop platform', f['subject']),
               'http://%s/' % (r.shop['domain'] if r.shop else 'www.shopplatform.example'))
    return {'error': 0}


# ---------------------------------------------------------------- web boards and forum

def topic_row(t):
    last = t['posts'][-1] if t['posts'] else t
    return {'id': t['id'], 'title': t['title'], 'is_pin': t['is_pin'], 'replies': str(len(t['posts'])),
            'first_poster': {'name': t['poster']['name']}, 'first_post_time': t['time'],
            'last_post_time': last['time'], 'last_poster_name': last['poster']['name']}


def topic_list(topics, page, forum):
    pins = [t for t in topics if t['is_pin'] == 'pin']
    rest = sorted((t for t in topics if t['is_pin'] != 'pin'), key=lambda t: topic_row(t)['last_post_time'], reverse=True)
    return {'error': 0, 'page': page, 'forum': forum, 'topic_num': len(rest),
            'pin_topics': [topic_row(t) for t in pins] if page == 1 else [],
            'topics': [topic_row(t) for t in page_of(rest, page)]}


def shop_topics(r, first=None, second=None):
    s = r.shop
    if s.get('webboard_hidden'):
        return {'error': 1, 'error_key': 'WEBBOARD-IS_HIDE'}
    page = max(1, num(second) if second else num(first, 1))
    return topic_list(s['topics'], page, {'title': s['name'] + ' webboard', 'desc': plain(s['desc'])})


def webboard(r):
    rows = []
    for f in D['forums']:
        latest = max((topic_row(t) for t in D['forum_topics'] if t['forum'] == f['id']),
                     key=lambda t: t['last_post_time'], default=None)
        rows.append(dict(f, topic_num=str(sum(t['forum'] == f['id'] for t in D['forum_topics'])),
                         last_post_time=latest and latest['last_post_time'],
                         last_poster_name=latest and latest['last_poster_name']))
    return {'error': 0, 'forums': rows}


def forum(r, fid, page=None):
    f = next((x for x in D['forums'] if x['id'] == fid), None)
    if not f:
        return {'error': 1, 'error_key': 'FORUM_NOT_FOUND'}
    return topic_list([t for t in D['forum_topics'] if t['forum'] == fid], max(1, num(page, 1)),
                      {'title': f['title'], 'desc': f['desc']})


def find_topic(r, tid):
    t = IX['topic'].get(tid)
    if not t or (r.shop and t.get('shop') != r.shop['id']):
        return None
    return None if t.get('shop') and IX['shop'][t['shop']].get('webboard_hidden') else t


def topic(r, tid, page=None):
    t = find_topic(r, tid)
    if not t:
        return {'error': 1, 'error_key': 'TOPIC_NOT_FOUND'}
    page = max(1, num(page, 1))
    nopic = 'http://%s/images/nopicture.jpg' % (IX['shop'][t['shop']]['domain'] if t.get('shop') else 'shop.example')
    return {'error': 0, 'page': page, 'page_num': max(1, math.ceil(len(t['posts']) / PAGE)),
            'topic': {'id': t['id'], 'title': t['title'], 'text': t['text'], 'time': t['time'], 'is_pin': t['is_pin'],
                      'replies': str(len(t['posts'])),
                      'poster': {'name': t['poster']['name'], 'avatar': img(t['poster']['avatar']) or nopic}},
            'posts': [{'poster': {'name': p['poster']['name'], 'avatar': img(p['poster']['avatar'])},
                       'time': p['time'], 'text': p['text']} for p in page_of(t['posts'], page)]}


def post(r, mode):
    """CommentEdit's four posts. The shop web board takes guests who give a name; the rest need a login."""
    u, f = r.user, r.f
    name = u['profile']['display_name'] if u else f.get('poster_name', '').strip()
    avatar = u['profile']['avatar'] if u else None
    text = f.get('post_text', '').strip()
    if mode in ('topic_new', 'topic_reply'):
        if not name or (not u and not r.shop):
            return NOT_LOGIN
        if not text:
            return fail('EMPTY_TEXT')
        entry = {'poster': {'name': name, 'avatar': avatar}, 'time': now(), 'text': '<p>%s</p>' % html.escape(text)}
        if mode == 'topic_reply':
            t = find_topic(r, f.get('topic_id'))
            if not t:
                return fail('TOPIC_NOT_FOUND')
            t['posts'].append(entry)
            return {'error': 0, 'topic_id': t['id'], 'replies': str(len(t['posts']))}
        title = f.get('topic_title', '').strip()
        if not title:
            return fail('EMPTY_TITLE')
        t = dict(entry, id=next_id(), title=title, is_pin='unpin', posts=[])
        if r.shop:
            if r.shop.get('webboard_hidden'):
                return fail('WEBBOARD-IS_HIDE')
            r.shop['topics'].append(t)
            t['shop'] = r.shop['id']
        else:
            if not any(x['id'] == f.get('forum_id') for x in D['forums']):
                return fail('FORUM_NOT_FOUND')
            t['forum'] = f['forum_id']
            D['forum_topics'].append(t)
        IX['topic'][t['id']] = t
        return {'error': 0, 'topic_id': t['id']}
    if not u:
        return NOT_LOGIN
    hit = shop_product(r, f.get('product_id', ''))
    if not hit:
        return fail('PRODUCT_NOT_FOUND')
    p = hit[1]
    if mode == 'review_submit':
        score, review = num(f.get('score')), f.get('review', '').strip()
        if not 1 <= score <= 5:
            return fail('REVIEW_SCORE_REQUIRED')
        if not review:
            return fail('EMPTY_TEXT')
        p.setdefault('reviews', []).append({'user_name': name, 'score': str(score), 'text': review, 'user_avatar': avatar})
    else:
        subject, message = f.get('subject', '').strip(), f.get('message', '').strip()
        if not subject or not message:
            return fail('EMPTY_TEXT')
        p.setdefault('discusses', []).append({'user_name': name, 'subject': subject, 'message': message,
                                              'user_avatar': avatar, 'answers': []})
    return {'error': 0}


# ---------------------------------------------------------------- platform: search, categories, featured

def plat_search(r, page=None):
    q, cat = r.q.get('q', '').strip().lower(), r.q.get('category_id')
    found = [s for s in D['shops'] if q in (s['name'] + ' ' + s['domain'] + ' ' + plain(s['desc'])).lower()]
    if cat:
        ids = category_ids(D['platform_categories'], cat)
        found = [s for s in found if s['category'] in ids]
    return {'error': 0, 'all': str(len(found)),
            'shops': [shop_item(s) for s in page_of(found, num(page or r.q.get('p'), 1), PAGE_SHOPS)]}


def plat_category(r, cid):
    cats = D['platform_categories']
    path, c = [], next((x for x in cats if x['id'] == cid), None)
    if cid != '0' and not c:
        return {'error': 1, 'error_key': 'CATEGORY_NOT_FOUND'}
    while c:
        path.insert(0, c['name'])
        c = next((x for x in cats if x['id'] == c['parent']), None)
    return {'error': 0, 'category': {'id': cid, 'name': path[-1] if path else 'All', 'full_name': ' > '.join(path) or 'All',
                                     'child': [{'id': x['id'], 'name': x['name']} for x in cats if x['parent'] == cid]}}


def shop_of_day(day):
    s = D['shops'][day.toordinal() % len(D['shops'])]
    return dict(shop_item(s), date=day.isoformat(), text=plain(s['desc']), picture=img(s['avatar']))


def shoptoday(r):
    return {'error': 0, 'shop': shop_of_day(datetime.date.today())}


def shopshow(r, kind):
    keys = {'recommended': lambda s: (s['verify_level'], s['visits']), 'popular': lambda s: s['visits'],
            'newrelease': lambda s: s['opendate']}
    if kind not in keys:
        return {'error': 1, 'error_key': 'UNKNOWN_LIST'}
    return {'error': 0, 'shops': [shop_item(s) for s in sorted(D['shops'], key=keys[kind], reverse=True)]}


def shopmonth(r, year, month):
    res, day, today = {'error': 0}, datetime.date(num(year), max(1, min(12, num(month))), 1), datetime.date.today()
    first = day
    while day.month == first.month and day <= today:
        res[day.isoformat()] = shop_of_day(day)
        day += datetime.timedelta(days=1)
    return res


# ---------------------------------------------------------------- accounts, messages, files, blog, search page

def login_form(r, error=''):
    cont = r.f.get('continue_url') or r.q.get('continue_url') or 'shopsample://'
    form = ('%s<form method="post" action="/3/login"><p>Username <input name="username"></p>'
            '<p>Password <input type="password" name="password"></p><input type="hidden" name="continue_url" value="%s">'
            '<button type="submit">Sign in</button></form>')
    return page_html('Sign in', form % ('<p class="error">%s</p>' % error if error else '', html.escape(cont)))


def new_session(u):
    token = secrets.token_hex(16)
    S['sessions'][token] = u['id']
    return token


def login_post(r):
    u = next((x for x in D['users'] if x['username'] == r.f.get('username') and x['password'] == r.f.get('password')), None)
    if not u:
        return login_form(r, 'Wrong username or password')
    cont = r.f.get('continue_url') or r.q.get('continue_url') or 'shopsample://'
    return redirect(cont + ('&' if '?' in cont else '?') + '_lnwaccs=' + new_session(u))


def logout(r):
    S['sessions'].pop(r.q.get('_lnwaccs'), None)
    return redirect(r.q.get('continue_url') or '/3/login')


def facebook(r):
    u = next((x for x in D['users'] if r.q.get('access_token') and x['facebook_token'] == r.q.get('access_token')), None)
    if not u:
        return {'status': 'error', 'message': 'This Facebook account is not linked to a shop account.'}
    return {'status': 'success', 'cookie': new_session(u)}


def profile(r):
    u = r.user
    if not u:
        return {'error': 1, 'login': 0}
    p = dict(u['profile'], id=u['id'], avatar=img(u['profile']['avatar']))
    return {'error': 0, 'user_id': u['id'], 'email': p['email'], 'status': u['status'], 'profile': p,
            'myshops': [shop_item(IX['shop'][i]) for i in u['myshops']],
            'favshops': [shop_item(IX['shop'][i]) for i in u['favshops']]}


def cookie_update(r):
    ok = r.q.get('data') in S['sessions']
    return {'success': ok, 'cookie': r.q.get('data')} if ok else {'success': False}


def notifications(r):
    u = r.user
    body = ({'success': True, 'notifications': sorted(u['messages'], key=lambda m: num(m['notification_id']), reverse=True)}
            if u else {'success': False, 'error': 'NOT_LOGIN'})
    return 200, 'application/javascript; charset=utf-8', ('( ' + json.dumps(body, ensure_ascii=False) + ');').encode(), {}


def upload(r):
    """The slip upload: multipart with text parts, a tmp_image file part, and form pairs after the epilogue."""
    fields, data, fname = {}, None, ''
    m = re.search(r'boundary="?([^";]+)', r.headers.get('Content-Type', ''))
    if m:
        for part in r.body.split(b'--' + m.group(1).encode())[1:]:
            if part.startswith(b'--'):
                break
            head, _, content = part.partition(b'\r\n\r\n')
            content = content[:-2] if content.endswith(b'\r\n') else content
            name, fn = re.search(rb'name="([^"]*)"', head), re.search(rb'filename="([^"]*)"', head)
            if fn:
                data, fname = content, fn.group(1).decode('utf-8', 'replace')
            elif name:
                fields[name.group(1).decode()] = content.decode('utf-8', 'replace')
    for k in ('user_id', 'path', 'web_id'):
        fields.setdefault(k, r.headers.get(k, ''))
    if not data:
        return {'status': 'error', 'message': 'no image in tmp_image'}
    ext = os.path.splitext(fname)[1].lower()
    path = '/%s/%s%s' % (fields['path'].strip('/') or 'slips', next_id(), ext if ext in ('.png', '.jpg', '.jpeg', '.gif') else '.jpg')
    S['files'][path] = data
    return {'status': 'success', 'url': 'https://files.example' + path}


def blog_feed(r):
    items = []
    for b in D['blog']:
        when = datetime.datetime.strptime(b['date'], '%Y-%m-%d %H:%M:%S').replace(
            tzinfo=datetime.timezone(datetime.timedelta(hours=7)))
        items.append('<item><title>%s</title><link>%s</link><pubDate>%s</pubDate><dc:creator>%s</dc:creator>'
                     '<category>%s</category><description>%s</description><content:encoded><![CDATA[%s]]></content:encoded></item>'
                     % (html.escape(b['title']), html.escape(b['link']), format_datetime(when), html.escape(b['creator']),
                        html.escape(b['category']), html.escape(plain(b['content'])), b['content']))
    rss = ('<?xml version="1.0" encoding="UTF-8"?><rss version="2.0" xmlns:content="http://purl.org/rss/1.0/modules/content/"'
           ' xmlns:dc="http://purl.org/dc/elements/1.1/"><channel><title>Store blog</title><link>https://blog.store.example/</link>'
           '<description>News for shop owners</description>%s</channel></rss>') % ''.join(items)
    return 200, 'application/rss+xml; charset=utf-8', rss.encode(), {}


def search_page(r):
    """The web search stand-in: links to the product pages that match, and the sitemap of shops whose name matches."""
    term = re.sub(r'^\S+\s+product\s*', '', r.q.get('q', '').strip(), flags=re.I).lower()  # "<platform> product <q>"
    links = []
    for s in D['shops']:
        if term and term in s['name'].lower():
            links.append(('http://%s/sitemap.xml' % s['domain'], s['name']))
        for p in s['products']:
            if term in plain(p['name']).lower():
                links.append(('http://%s/product/%s' % (s['domain'], p['id']), '%s - %s' % (p['name'], s['name'])))
    body = ''.join('<div class="g"><a href="%s">%s</a></div>' % (html.escape(u), html.escape(t)) for u, t in links)
    return page_html('Search: ' + term, body or '<p>No results.</p>')


def sitemap(r):
    locs = ''.join('<url><loc>http://%s/product/%s</loc></url>' % (r.shop['domain'], p['id']) for p in r.shop['products'])
    xml = '<?xml version="1.0" encoding="UTF-8"?><urlset xmlns="http://www.sitemaps.org/schemas/sitemap/0.9">%s</urlset>'
    return 200, 'application/xml; charset=utf-8', (xml % locs).encode(), {}


def product_page(r, pid):
    hit = shop_product(r, pid)
    if not hit:
        return shop_page(r)
    p = product_row(*hit)
    return page_html(p['name'], '<p>%s</p><img src="%s"><p>%s</p>' % (
        html.escape(r.shop['name']), p['images'][0], html.escape(p['price'] or ' / '.join(v['price'] for v in p['subproducts']))))


def shop_page(r):
    s = r.shop
    rows = ''.join('<li><a href="/product/%s">%s</a></li>' % (p['id'], html.escape(p['name'])) for p in s['products'])
    return page_html(s['name'], '%s<ul>%s</ul>' % (s['desc'], rows))


def reset(r):
    load()
    return {'error': 0, 'reset': 1}


# ---------------------------------------------------------------- routing

SHOP, PLAT = 'shop', 'platform'
ROUTES = [  # (host kinds, methods, path pattern, handler)
    ('*', 'GET', r'/__reset', reset),
    ((SHOP,), 'GET', r'/json/shopinfo', shopinfo),
    ((SHOP,), 'GET', r'/json/showroom/(recommend|new|hot)(?:/(\d+))?', showroom),
    ((SHOP,), 'GET', r'/json/category(?:/(\w*))?(?:/(\d+))?', shop_category),
    ((SHOP,), 'GET', r'/json/search(?:/(\d+))?', shop_search),
    ((SHOP,), 'GET', r'/json/product/(\w+)', product),
    ((SHOP,), 'GET', r'/json/is_join', is_join),
    ((SHOP,), 'GET', r'/json/(join_member|unjoin_member)', join),
    ((SHOP,), 'GET', r'/json/(add_favshop|remove_favshop)', favourite),
    ((SHOP,), 'GET', r'/json/how2order', how2order),
    ((SHOP,), 'GET', r'/json/how2pay', how2pay),
    ((SHOP,), 'GET', r'/json/articles/(\d+)', articles),
    ((SHOP,), 'GET', r'/json/article/(\w+)', article),
    ((SHOP,), 'GET', r'/json/topics(?:/([^/]*))?(?:/(\d+))?', shop_topics),
    ((SHOP,), 'GET', r'/json/cart', cart_read),
    ((SHOP,), 'GET', r'/json/cart_little', lambda r: {'error': 0, 'cart': cart_little(r.shop, r.user)}),
    ((SHOP,), 'GET', r'/json/cart_unlock', cart_unlock),
    ((SHOP,), 'POST', r'/json/(cart_add_product|cart_set_product|cart_remove_product|cart_checkout|cart_set_coupon_code|'
                      r'cart_set_coupon_id|cart_remove_coupon_code|cart_remove_coupon_id)', cart_change),
    ((SHOP,), 'GET', r'/json/cart_address', cart_address),
    ((SHOP,), 'POST', r'/json/cart_confirm', cart_confirm),
    ((SHOP,), 'GET', r'/json/orders', orders),
    ((SHOP,), 'GET', r'/json/payments', payments),
    ((SHOP,), 'GET', r'/json/order/(\d+)', order),
    ((SHOP,), 'GET', r'/json/inform_bank', inform_bank),
    ((SHOP,), 'POST', r'/json/inform_bank_submit_login', inform_bank_submit),
    ((SHOP,), 'GET', r'/json/inform_(paypal|payatall)', inform_pay),
    ((SHOP,), 'POST', r'/json/inform_(paypal|payatall)_submit_login', inform_pay_submit),
    ((SHOP,), ('GET', 'POST'), r'/gateway/(paypal|payatall)(/pay)?', gateway),
    ((SHOP,), 'GET', r'/sitemap\.xml', sitemap),
    ((SHOP,), 'GET', r'/product/(\w+)(?:/.*)?', product_page),
    ((SHOP, PLAT), 'GET', r'/json/topic/(\w+)(?:/(\d+))?', topic),
    ((SHOP, PLAT), 'POST', r'/json/(topic_new|topic_reply|review_submit|discuss_submit)', post),
    ((SHOP, PLAT), 'POST', r'/json/send_message', send_message),
    ((PLAT,), 'GET', r'/json/search(?:/(\d+))?', plat_search),
    ((PLAT,), 'GET', r'/json/category/(\d+)', plat_category),
    ((PLAT,), 'GET', r'/json/shoptoday', shoptoday),
    ((PLAT,), 'GET', r'/json/shopshow/(\w+)', shopshow),
    ((PLAT,), 'GET', r'/json/shopmonth/(\d{4})/(\d{1,2})', shopmonth),
    ((PLAT,), 'GET', r'/json/webboard', webboard),
    ((PLAT,), 'GET', r'/json/forum/(\d+)(?:/(\d+))?', forum),
    (('accounts.example',), 'GET', r'/3/login', login_form),
    (('accounts.example',), 'POST', r'/3/login', login_post),
    (('accounts.example',), 'GET', r'/3/logout', logout),
    (('accounts.example',), 'GET', r'/3/signup', lambda r: page_html('Sign up', '<p>New accounts are made on the web site.</p>')),
    (('accounts.example',), 'GET', r'/2/ios/facebook', facebook),
    (('accounts.example',), 'GET', r'/2/ios/profile', profile),
    (('accounts.example',), 'GET', r'/2/ios/update', cookie_update),
    (('msg.example', 'notify.example'), 'GET', r'/jsonp/notifications', notifications),
    (('files.example',), 'POST', r'/.*', upload),
    (('blog.store.example',), 'GET', r'/feed', blog_feed),
    (('www.google.com',), 'GET', r'/search', search_page),
    (('sentry.example',), 'POST', r'/.*', lambda r: {'id': secrets.token_hex(16)}),
]


class Req:
    def __init__(self, handler, method):
        self.method, self.headers = method, handler.headers
        self.host = (handler.headers.get('Host') or '').split(':')[0].lower()
        url = urlsplit(handler.path)
        self.path = re.sub(r'/{2,}', '/', url.path) or '/'
        self.q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = num(handler.headers.get('Content-Length'))
        self.body = handler.rfile.read(length) if length else b''
        form = '' if 'multipart' in handler.headers.get('Content-Type', '') else self.body.decode('utf-8', 'replace')
        self.f = {k: v[0] for k, v in parse_qs(form, keep_blank_values=True).items()}

    def resolve(self):
        self.shop = IX['host'].get(self.host)
        self.kind = SHOP if self.shop else PLAT if self.host in PLATFORM else self.host
        self.user = IX['user'].get(S['sessions'].get(self.q.get('_lnwaccs') or self.f.get('_lnwaccs')))


def dispatch(r):
    r.resolve()
    for kinds, methods, pattern, handler in ROUTES:
        if (kinds == '*' or r.kind in kinds) and r.method in methods:
            m = re.fullmatch(pattern + '/?', r.path)
            if m:
                return handler(r, *m.groups())
    if r.host == 'files.example' and r.path in S['files']:
        return 200, 'image/jpeg', S['files'][r.path], {}
    if re.search(r'\.(png|jpe?g|gif)$', r.path, re.I):
        return 200, 'image/png', png(os.path.basename(r.path)), {}
    if r.path.startswith('/json') or r.kind == PLAT:
        return {'error': 1, 'error_key': 'NOT_FOUND', 'login': 1}
    return shop_page(r) if r.shop else page_html(r.host, '<p>%s</p>' % html.escape(r.path))


class Handler(BaseHTTPRequestHandler):
    server_version = 'ShopStandIn/1.0'

    def do_GET(self):
        self.answer('GET')

    def do_POST(self):
        self.answer('POST')

    def do_HEAD(self):
        self.answer('HEAD')

    def answer(self, method):
        r = Req(self, 'GET' if method == 'HEAD' else method)
        with LOCK:
            try:
                res = dispatch(r)
            except Exception as e:  # a fault here must still reach the app as JSON, not as a dropped connection
                traceback.print_exc()
                res = {'error': 1, 'login': 1, 'error_key': 'SERVER_ERROR', 'message': str(e)}
        if isinstance(res, dict):
            res = 200, 'application/json; charset=utf-8', json.dumps(res, ensure_ascii=False).encode(), {}
        status, ctype, body, headers = res
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in headers.items():
            self.send_header(k, v)
        self.end_headers()
        if method != 'HEAD':
            self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s %s\n' % (now(), self.headers.get('Host', '-') if hasattr(self, 'headers') else '-', fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64  # the app loads many images at once

    def handle_error(self, request, client_address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):
            super().handle_error(request, client_address)


class TLSServer(Server):

    def finish_request(self, request, client_address):
        request.do_handshake()  # in the request's own thread, so one slow client does not hold up the rest
        super().finish_request(request, client_address)


def main():
    load()
    # port 80 first: a client that finds 443 open finds 80 open too
    plain_http = Server(('127.0.0.1', num(os.environ.get('STAND_IN_HTTP_PORT'), 80)), Handler)
    https = TLSServer(('127.0.0.1', num(os.environ.get('STAND_IN_HTTPS_PORT'), 443)), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, 'cert.pem'), os.path.join(HERE, 'key.pem'))
    https.socket = ctx.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain_http.serve_forever, daemon=True).start()
    sys.stderr.write('shop stand-in listening on 127.0.0.1:%d (https) and :%d (http)\n'
                     % (https.server_address[1], plain_http.server_address[1]))
    try:
        https.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
