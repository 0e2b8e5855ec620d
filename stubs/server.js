/*
 * Stand-in for the Tezal backend, which can't be had here: it serves the seller endpoints of
 * ../shared/API.md with real rules and in-memory state started from seed.json, plus the operator
 * routes that the operator console, courier and customer apps would drive. Node's own modules only.
 * `node stubs/server.js [port]` starts it (port 0 picks a free one); it prints "listening PORT".
 */
const http = require('http');
const crypto = require('crypto');
const seed = require('./seed.json');

const stores = seed.stores.map(s => ({ ...s }));
const workers = seed.workers.map(w => ({ ...w }));
const orders = seed.orders.map(o => ({ storeId: '1', ...JSON.parse(JSON.stringify(o)) }));
const products = {};      // storeId -> {barcode: product}
const pushTokens = {};    // "storeId:role" -> [fcm tokens]
const threads = {};       // phone digits -> [messages]
const tokens = {};        // login token -> {storeId, workerId, name}
let nextId = 2;

class Fail extends Error { constructor(status, text) { super(text); this.status = status; } }
const fail = (status, text) => { throw new Fail(status, text); };
const digits = s => String(s || '').replace(/\D/g, '');
const set = v => v != null && v !== '';
const code6 = () => String(crypto.randomInt(100000, 1000000));
const mint = who => { const t = crypto.randomBytes(16).toString('hex'); tokens[t] = who; return t; };
const storeView = s => ({ id: s.id, name: s.name, phone: s.phone });

// The order object of API.md: sums derived from the items, the photo only flagged
function view(o) {
  const { storeId, photo, ...v } = o;
  const itemsTotal = o.items.reduce((n, it) => n + it.qty * it.price, 0), deliveryFee = o.deliveryFee ?? 100;
  return { payment: { status: 'pending' }, promoFreeDelivery: false, instruction: '', packedByName: null, courierName: null,
    courierPhone: null, sellerHandoverAt: null, courierPickupAt: null, customerRating: { up: 0, down: 0 },
    courierRating: { up: 0, down: 0 }, sellerVotes: { customer: 0, courier: 0 }, ...v, itemsTotal, deliveryFee,
    total: itemsTotal + (o.promoFreeDelivery ? 0 : deliveryFee), hasDeliveryPhoto: !!photo };
}
const packed = o => o.items.reduce((n, it) => n + Math.min(it.packedQty, it.qty), 0);
const units = o => o.items.reduce((n, it) => n + it.qty, 0);
const allPacked = o => units(o) > 0 && packed(o) >= units(o);
const storeOrders = id => orders.filter(o => o.storeId === id).sort((a, b) => b.createdAt.localeCompare(a.createdAt));

function auth(req) {
  const who = tokens[(req.headers.authorization || '').replace(/^Bearer /, '')];
  if (!who) fail(401, 'Войдите заново');
  return who;
}
function ownOrder(who, id) {
  const o = orders.find(x => String(x.id) === id && x.storeId === who.storeId);
  return o || fail(404, 'Заказ не найден');
}
function packing(o, who) {
  if (o.status !== 'new' && o.status !== 'packing') fail(400, 'Заказ уже собран, сборку менять нельзя');
  o.status = 'packing'; o.packedByName = who.name;
}

const routes = [
  ['POST', /^\/api\/seller\/login$/, (b) => {
    const s = stores.find(x => x.status === 'approved' && set(x.ownerCode) && x.ownerCode === String(b.code || '').trim());
    if (!s) fail(401, 'Неверный или уже использованный код');
    s.ownerCode = null;
    return { token: mint({ storeId: s.id, workerId: null, name: 'Владелец' }), store: storeView(s) };
  }],
  ['POST', /^\/api\/seller\/worker-login$/, (b) => {
    const w = workers.find(x => digits(x.phone) === digits(b.phone) && x.code === String(b.code || '').trim());
    if (!w || !set(digits(b.phone))) fail(401, 'Неверный телефон или код работника');
    return { token: mint({ storeId: w.storeId, workerId: w.id, name: w.name }), store: storeView(stores.find(s => s.id === w.storeId)), workerName: w.name };
  }],
  ['GET', /^\/api\/seller\/orders$/, (b, req) => storeOrders(auth(req).storeId).map(view)],
  ['POST', /^\/api\/seller\/orders\/(\w+)\/pack-item$/, (b, req, id) => {
    const who = auth(req), o = ownOrder(who, id), it = o.items[b.index];
    if (!it) fail(400, 'Нет такого товара в заказе');
    packing(o, who); it.packedQty = b.packed ? it.qty : 0;
    return { order: view(o), collectedQty: packed(o), totalQty: units(o), allPacked: allPacked(o) };
  }],
  ['POST', /^\/api\/seller\/orders\/(\w+)\/scan$/, (b, req, id) => {
    const who = auth(req), o = ownOrder(who, id), code = String(b.barcode || '').trim();
    if (!o.items.some(x => x.barcode === code)) fail(400, 'Штрихкод ' + code + ' не из этого заказа');
    const it = o.items.find(x => x.barcode === code && x.packedQty < x.qty);
    if (!it) fail(400, 'Этот товар уже собран полностью');
    packing(o, who); it.packedQty++;
    return { scanned: it.name, allPacked: allPacked(o), order: view(o) };
  }],
  ['POST', /^\/api\/seller\/orders\/(\w+)\/ready$/, (b, req, id) => {
    const who = auth(req), o = ownOrder(who, id);
    if (o.status !== 'new' && o.status !== 'packing') fail(400, 'Заказ уже не в сборке');
    if (!allPacked(o)) fail(400, 'Сначала соберите все товары');
    o.status = 'ready';
    return view(o);
  }],
  ['POST', /^\/api\/seller\/orders\/(\w+)\/handover$/, (b, req, id) => {
    const o = ownOrder(auth(req), id);
    if (o.status !== 'accepted') fail(400, 'Передать можно только заказ, который принял курьер');
    o.sellerHandoverAt = new Date().toISOString();
    if (set(o.courierPickupAt)) o.status = 'picked_up';
    return view(o);
  }],
  ['POST', /^\/api\/orders\/(\w+)\/ratings$/, (b, req, id) => {
    const o = ownOrder(auth(req), id);
    if (o.status !== 'delivered') fail(400, 'Оценить можно только доставленный заказ');
    o.sellerVotes = o.sellerVotes || { customer: 0, courier: 0 };
    for (const [role, vote] of [['customer', b.customerVote], ['courier', b.courierVote]]) {
      const r = o[role + 'Rating'] = o[role + 'Rating'] || { up: 0, down: 0 }, old = o.sellerVotes[role], now = Math.sign(Number(vote) || 0);
      if (old === 1) r.up--; else if (old === -1) r.down--;
      if (now === 1) r.up++; else if (now === -1) r.down++;
      o.sellerVotes[role] = now;
    }
    return { order: view(o) };
  }],
  ['GET', /^\/api\/orders\/(\w+)\/delivery-photo$/, (b, req, id) => {
    const o = ownOrder(auth(req), id);
    return o.photo ? { photo: seed.images[o.photo] } : fail(404, 'Фото доставки пока нет');
  }],
  ['GET', /^\/api\/seller\/workers$/, (b, req) => {
    const who = auth(req);
    if (who.workerId) fail(403, 'Работников видит только владелец магазина');
    const list = workers.filter(w => w.storeId === who.storeId).map(({ id, name, phone }) => ({ id, name, phone }));
    return { workers: list, workersCount: list.length, workerLimit: 10 };
  }],
  ['POST', /^\/api\/seller\/workers$/, (b, req) => {
    const who = auth(req);
    if (who.workerId) fail(403, 'Работников добавляет только владелец магазина');
    if (!set(String(b.name || '').trim()) || !set(digits(b.phone))) fail(400, 'Укажите имя и телефон работника');
    if (workers.filter(w => w.storeId === who.storeId).length >= 10) fail(400, 'Не больше 10 работников в магазине');
    const w = { id: String(nextId++), storeId: who.storeId, name: b.name.trim(), phone: b.phone.trim(), code: code6() };
    workers.push(w);
    return { worker: { id: w.id, name: w.name, phone: w.phone }, code: w.code };
  }],
  ['POST', /^\/api\/seller\/workers\/(\w+)\/remove$/, (b, req, id) => {
    const who = auth(req), i = workers.findIndex(w => w.id === id && w.storeId === who.storeId);
    if (who.workerId) fail(403, 'Работников удаляет только владелец магазина');
    if (i < 0) fail(404, 'Работник не найден');
    workers.splice(i, 1);
    for (const t in tokens) if (tokens[t].workerId === id) delete tokens[t];
    return { ok: true };
  }],
  ['POST', /^\/api\/seller\/store-application$/, (b) => {
    if (![b.name, b.address, b.phone].every(v => set(String(v || '').trim()))) fail(400, 'Укажите название, адрес и телефон магазина');
    const s = { id: String(nextId++), name: b.name, address: b.address, phone: b.phone, ownerName: b.ownerName || '', lat: b.lat ?? null, lng: b.lng ?? null,
      status: 'pending', ownerCode: null, rejectReason: null, applicationToken: crypto.randomBytes(12).toString('hex') };
    stores.push(s);
    return { store: storeView(s), applicationToken: s.applicationToken };
  }],
  ['POST', /^\/api\/seller\/store-application\/status$/, (b) => {
    const s = stores.find(x => x.id === String(b.id) && digits(x.phone) === digits(b.phone) && x.applicationToken === b.applicationToken);
    if (!s) fail(404, 'Заявка не найдена');
    return { status: s.status, sellerCode: s.ownerCode, rejectReason: s.rejectReason };
  }],
  ['GET', /^\/api\/products\/barcode\/([^/]+)$/, (b, req, code, host) => {
    const p = seed.catalog.find(x => x.barcode === decodeURIComponent(code));
    if (!p) fail(404, 'Товар не найден в каталоге. Введите название вручную.');
    const { image, ...v } = p;
    return { ...v, imageUrl: image ? 'http://' + host + '/images/' + image + '.png' : '' };
  }],
  ['POST', /^\/api\/seller\/products$/, (b, req) => {
    const who = auth(req), price = Number(b.price);
    if (!set(String(b.name || '').trim())) fail(400, 'Введите название товара');
    if (!Number.isInteger(price) || price < 1 || price > 1000000) fail(400, 'Цена от 1 до 1000000 сом');
    const p = { barcode: String(b.barcode || ''), name: b.name.trim(), category: b.category || '', price };
    (products[who.storeId] = products[who.storeId] || {})[p.barcode] = p;
    return p;
  }],
  ['GET', /^\/api\/seller\/history$/, (b, req) => ({ orders: storeOrders(auth(req).storeId).map(view) })],
  ['GET', /^\/api\/seller\/analytics$/, (b, req) => {
    const paid = storeOrders(auth(req).storeId).map(view).filter(o => o.payment.status === 'paid'), days = {}, top = {};
    for (const o of paid) {
      const d = days[o.createdAt.slice(0, 10)] = days[o.createdAt.slice(0, 10)] || { date: o.createdAt.slice(0, 10), orders: 0, revenue: 0 };
      d.orders++; d.revenue += o.itemsTotal;
      for (const it of o.items) { const t = top[it.name] = top[it.name] || { name: it.name, qty: 0, revenue: 0 }; t.qty += it.qty; t.revenue += it.qty * it.price; }
    }
    const revenue = paid.reduce((n, o) => n + o.itemsTotal, 0);
    return { ordersCount: paid.length, revenue, averageCheck: paid.length ? Math.round(revenue / paid.length) : 0,
      days: Object.values(days), topProducts: Object.values(top).sort((a, b) => b.qty - a.qty) };
  }],
  ['POST', /^\/api\/push\/register$/, (b, req) => {
    const who = auth(req), list = pushTokens[who.storeId + ':' + b.role] = pushTokens[who.storeId + ':' + b.role] || [];
    if (!set(b.token) || !set(b.role)) fail(400, 'Нет токена уведомлений');
    if (!list.includes(b.token)) list.push(b.token);
    return { ok: true };
  }],
  ['POST', /^\/api\/support\/messages$/, (b) => {
    if (!set(String(b.text || '').trim())) fail(400, 'Напишите сообщение');
    const t = threads[digits(b.phone)] = threads[digits(b.phone)] || [];
    t.push({ from: 'user', text: String(b.text).trim(), at: new Date().toISOString() });
    return { messages: t };
  }],
  ['POST', /^\/api\/support\/thread$/, (b) => ({ messages: threads[digits(b.phone)] || [] })],
  ['GET', /^\/images\/(\w+)\.png$/, (b, req, name) => seed.images[name] ? Buffer.from(seed.images[name], 'base64') : fail(404, 'Нет картинки')],
  ['POST', /^\/operator\/applications\/(\w+)\/approve$/, (b, req, id) => {
    const s = stores.find(x => x.id === id) || fail(404, 'Заявка не найдена');
    s.status = 'approved'; s.rejectReason = null; s.ownerCode = code6();
    return { sellerCode: s.ownerCode };
  }],
  ['POST', /^\/operator\/applications\/(\w+)\/reject$/, (b, req, id) => {
    const s = stores.find(x => x.id === id) || fail(404, 'Заявка не найдена');
    s.status = 'rejected'; s.rejectReason = b.reason || null; s.ownerCode = null;
    return { ok: true };
  }],
  ['POST', /^\/operator\/orders$/, (b) => {
    let o = orders.find(x => String(x.id) === String(b.id));
    if (!o) orders.push(o = { storeId: '1', id: b.id ?? 2000 + nextId++, status: 'new', items: [], customer: { name: '', phone: '', address: '' }, createdAt: new Date().toISOString() });
    Object.assign(o, b, { storeId: '1', id: o.id });
    o.items.forEach(it => { it.packedQty = it.packedQty || 0; });
    return view(o);
  }],
  ['POST', /^\/operator\/support\/reply$/, (b) => {
    if (!set(String(b.text || '').trim())) fail(400, 'Напишите ответ');
    (threads[digits(b.phone)] = threads[digits(b.phone)] || []).push({ from: 'operator', text: b.text, at: new Date().toISOString() });
    return { ok: true };
  }],
];

const server = http.createServer((req, res) => {
  let raw = '';
  req.on('data', c => { raw += c; });
  req.on('end', () => {
    let status = 200, out;
    try {
      const path = req.url.split('?')[0];
      const hit = routes.map(([m, re, fn]) => [m, path.match(re), fn]).find(([m, match]) => m === req.method && match);
      if (!hit) fail(404, 'Не найдено');
      let body = {};
      try { body = raw ? JSON.parse(raw) : {}; } catch (e) { fail(400, 'Неверный запрос'); }
      out = hit[2](body, req, ...hit[1].slice(1), req.headers.host);
    } catch (e) {
      status = e instanceof Fail ? e.status : 500; out = { error: e instanceof Fail ? e.message : 'Ошибка сервера' };
    }
    if (Buffer.isBuffer(out)) { res.writeHead(status, { 'Content-Type': 'image/png' }); return res.end(out); }
    res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' });
    res.end(JSON.stringify(out));
  });
});
server.listen(Number(process.argv[2] || 8080), '127.0.0.1', () => console.log('listening ' + server.address().port));
