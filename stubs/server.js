// Stand-in for the app's own backend, which can't be had here: the REST API under /v1 and the socket.io
// namespace "/realtime", with only what the app calls, its data in memory. Listens on 127.0.0.1:$PORT
// (default 8080); access tokens live $ACCESS_TTL seconds (default 900). Start: npm ci && node server.js
const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 8080);
const ACCESS_TTL = Number(process.env.ACCESS_TTL || 900) * 1000;
const AVATAR_TYPES = ['image/jpeg', 'image/png', 'image/webp'];
const users = new Map(); // id -> {id, email, passwordHash, displayName, avatarUrl, pushTokens}
const accessTokens = new Map(); // token -> {userId, expires}
const refreshTokens = new Map(); // token -> userId
const chats = new Map(); // id -> {id, createdAt, members: [{userId, lastReadAt}], messages: [{id, content, createdAt, authorId}]}
const avatars = new Map(); // path -> {type, data}

const newId = () => crypto.randomUUID();
const now = () => new Date().toISOString();
const hash = (password) => crypto.createHash('sha256').update(password).digest('hex');
const publicUser = (u) => ({ id: u.id, displayName: u.displayName, avatarUrl: u.avatarUrl });
const blank = (value) => typeof value !== 'string' || value.trim() === '';

class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

function issueTokens(user) {
  const accessToken = newId(), refreshToken = newId();
  accessTokens.set(accessToken, { userId: user.id, expires: Date.now() + ACCESS_TTL });
  refreshTokens.set(refreshToken, user.id);
  return { accessToken, refreshToken, user: publicUser(user) };
}

function userOf(token) {
  const entry = accessTokens.get(token);
  return entry && entry.expires > Date.now() ? users.get(entry.userId) : undefined;
}

function messageJson(m) {
  const author = users.get(m.authorId);
  return { id: m.id, content: m.content, createdAt: m.createdAt, author: { id: author.id, displayName: author.displayName } };
}

function chatJson(chat, me) {
  const own = chat.members.find((m) => m.userId === me.id);
  const last = chat.messages[chat.messages.length - 1];
  return {
    id: chat.id, title: null, type: 'direct',
    members: chat.members.map((m) => ({ userId: m.userId, lastReadAt: m.lastReadAt, user: publicUser(users.get(m.userId)) })),
    lastMessage: last ? messageJson(last) : null,
    unreadCount: chat.messages.filter((m) => m.authorId !== me.id && (!own.lastReadAt || m.createdAt > own.lastReadAt)).length,
  };
}

function memberChat(id, me) {
  const chat = chats.get(id);
  if (!chat || !chat.members.some((m) => m.userId === me.id)) throw new HttpError(404, 'chat not found');
  return chat;
}

const activity = (chat) => (chat.messages.length ? chat.messages[chat.messages.length - 1].createdAt : chat.createdAt);

async function saveAvatar(req, me) {
  const form = await new Response(req.body, { headers: { 'content-type': req.headers['content-type'] || '' } }).formData().catch(() => null);
  const file = form && form.get('file');
  if (!file || typeof file === 'string') throw new HttpError(400, 'part "file" is missing');
  if (!AVATAR_TYPES.includes(file.type)) throw new HttpError(400, 'JPEG, PNG or WebP only');
  if (file.size > 2 * 1024 * 1024) throw new HttpError(400, 'at most 2 MiB');
  const path = `/avatars/${newId()}`;
  if (me.avatarUrl) avatars.delete(me.avatarUrl);
  avatars.set(path, { type: file.type, data: Buffer.from(await file.arrayBuffer()) });
  me.avatarUrl = path;
  return publicUser(me);
}

// [method, path pattern, needs a signed-in user, handler(req, me, params, body)]
const routes = [
  ['POST', /^\/v1\/auth\/register$/, false, (req, me, p, b) => {
    if (typeof b.email !== 'string' || !b.email.includes('@') || typeof b.password !== 'string' || b.password.length < 8 || blank(b.displayName)) {
      throw new HttpError(400, 'email, password (8+) and name are required');
    }
    if ([...users.values()].some((u) => u.email === b.email)) throw new HttpError(409, 'email is taken');
    const user = { id: newId(), email: b.email, passwordHash: hash(b.password), displayName: b.displayName.trim(), avatarUrl: null, pushTokens: new Set() };
    users.set(user.id, user);
    return issueTokens(user);
  }],
  ['POST', /^\/v1\/auth\/login$/, false, (req, me, p, b) => {
    const user = [...users.values()].find((u) => u.email === b.email && u.passwordHash === hash(String(b.password)));
    if (!user) throw new HttpError(401, 'wrong email or password');
    return issueTokens(user);
  }],
  ['POST', /^\/v1\/auth\/refresh$/, false, (req, me, p, b) => {
    const userId = refreshTokens.get(b.refreshToken);
    if (!userId) throw new HttpError(401, 'unknown refresh token');
    refreshTokens.delete(b.refreshToken);
    return issueTokens(users.get(userId));
  }],
  ['GET', /^\/v1\/users\/search$/, true, (req) => {
    const q = (req.query.get('q') || '').toLowerCase();
    return [...users.values()].filter((u) => u.displayName.toLowerCase().includes(q)).map(publicUser);
  }],
  ['PATCH', /^\/v1\/users\/me$/, true, (req, me, p, b) => {
    if (blank(b.displayName)) throw new HttpError(400, 'name is required');
    me.displayName = b.displayName.trim();
    return publicUser(me);
  }],
  ['PUT', /^\/v1\/users\/me\/avatar$/, true, saveAvatar],
  ['DELETE', /^\/v1\/users\/me\/avatar$/, true, (req, me) => {
    if (me.avatarUrl) avatars.delete(me.avatarUrl);
    me.avatarUrl = null;
    return publicUser(me);
  }],
  ['GET', /^\/v1\/chats$/, true, (req, me) => [...chats.values()]
    .filter((c) => c.members.some((m) => m.userId === me.id))
    .sort((a, b) => activity(b).localeCompare(activity(a)))
    .map((c) => chatJson(c, me))],
  ['POST', /^\/v1\/chats\/direct$/, true, (req, me, p, b) => {
    const other = users.get(b.userId);
    if (!other) throw new HttpError(404, 'user not found');
    const pair = [me.id, other.id];
    let chat = [...chats.values()].find((c) => c.members.length === pair.length && pair.every((id) => c.members.some((m) => m.userId === id)));
    if (!chat) {
      chat = { id: newId(), createdAt: now(), members: [...new Set(pair)].map((userId) => ({ userId, lastReadAt: null })), messages: [] };
      chats.set(chat.id, chat);
    }
    return chatJson(chat, me);
  }],
  ['GET', /^\/v1\/chats\/([^/]+)\/messages$/, true, (req, me, p) => memberChat(p[1], me).messages.slice().reverse().map(messageJson)],
  ['POST', /^\/v1\/chats\/([^/]+)\/messages$/, true, (req, me, p, b) => {
    const chat = memberChat(p[1], me);
    if (blank(b.content)) throw new HttpError(400, 'content is required');
    const message = { id: newId(), content: b.content, createdAt: now(), authorId: me.id };
    chat.messages.push(message);
    realtime.to(chat.id).emit('message.created', messageJson(message));
    return messageJson(message);
  }],
  ['POST', /^\/v1\/chats\/([^/]+)\/read$/, true, (req, me, p) => {
    const chat = memberChat(p[1], me);
    const member = chat.members.find((m) => m.userId === me.id);
    member.lastReadAt = now();
    const last = chat.messages[chat.messages.length - 1];
    return { lastReadMessageId: last ? last.id : null, readAt: member.lastReadAt };
  }],
  ['PUT', /^\/v1\/devices\/push-token$/, true, (req, me, p, b) => {
    if (blank(b.token)) throw new HttpError(400, 'token is required');
    me.pushTokens.add(b.token);
    return { ok: true };
  }],
  ['DELETE', /^\/v1\/devices\/push-token$/, true, (req, me, p, b) => {
    me.pushTokens.delete(b.token);
    return { ok: true };
  }],
];

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  req.query = url.searchParams;
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  req.body = Buffer.concat(chunks);
  const avatar = req.method === 'GET' && avatars.get(url.pathname);
  if (avatar) {
    res.writeHead(200, { 'content-type': avatar.type, 'content-length': avatar.data.length });
    return res.end(avatar.data);
  }
  let status = 200, reply;
  try {
    const route = routes.find(([method, pattern]) => method === req.method && pattern.test(url.pathname));
    if (!route) throw new HttpError(404, 'not found');
    const [, pattern, secured, handler] = route;
    const me = secured ? userOf((req.headers.authorization || '').replace(/^Bearer /, '')) : undefined;
    if (secured && !me) throw new HttpError(401, 'access token missing, unknown or expired');
    let body = {};
    if (req.body.length && (req.headers['content-type'] || '').startsWith('application/json')) {
      try { body = JSON.parse(req.body.toString('utf8')); } catch { throw new HttpError(400, 'body is no JSON'); }
    }
    reply = await handler(req, me, url.pathname.match(pattern), body || {});
  } catch (error) {
    if (!(error instanceof HttpError)) console.error(error);
    status = error.status || 500;
    reply = { error: error.message };
  }
  res.writeHead(status, { 'content-type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(reply));
}

const server = http.createServer((req, res) => {
  res.on('finish', () => console.log(`${req.method} ${req.url.split('?')[0]} ${res.statusCode}`));
  handle(req, res);
});
const realtime = new Server(server).of('/realtime');
realtime.use((socket, next) => {
  const me = userOf(socket.handshake.auth && socket.handshake.auth.token);
  if (!me) return next(new Error('unauthorized'));
  socket.data.userId = me.id;
  next();
});
realtime.on('connection', (socket) => {
  socket.on('chat.subscribe', (data) => {
    const chat = data && chats.get(data.chatId);
    if (chat && chat.members.some((m) => m.userId === socket.data.userId)) socket.join(chat.id);
  });
});
server.listen(PORT, '127.0.0.1', () => console.log(`stand-in server on http://127.0.0.1:${PORT}`));
