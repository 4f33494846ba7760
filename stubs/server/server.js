// Stand-in for the servers of the Telridor Ministers app, which cannot be had here:
//   api-server.example   REST API (/api/...), /ministers-message, static files under /files/static
//   server.example       /files/static (the app opens document search hits there)
//   public-site.example  /api/events, the /events page and its images
//   media-server.example signed media links (/media/...) and /api/playback_heartbeat
//   realtime.example     socket.io 4: chat room presence and receive_message
//   identitytoolkit.googleapis.com / securetoken.googleapis.com  Firebase Auth REST sign-in and refresh
// One https server on 127.0.0.1:443 plays all of them (certificate stubs/.tls/server.p12, made by
// stubs/serve.sh). All state is in memory and starts again from the seed files in seed/:
//   accounts.json (sign-in accounts: password, role, directory id), directory.json (directory-only
//   ministers), conversations.json, chatrooms.json, churches.json, events.json (dates as day offsets from
//   today), announcements.json, ministers-message.json, media.json (role-based media catalogue),
//   library.json (the /files/static tree; its PDFs, WAV tones and images are made in code) and
//   file-exchange.json (the File Exchange tree, written to a temp dir).
// Errors are short plain-text bodies with a 4xx status.
'use strict';
const fs = require('fs');
const os = require('os');
const path = require('path');
const https = require('https');
const crypto = require('crypto');
const zlib = require('zlib');
const { Server } = require('socket.io');

const HOST = '127.0.0.1';
const PORT = 443;
const PFX = path.join(__dirname, '..', '.tls', 'server.p12');
const API = 'https://api-server.example';
const MEDIA = 'https://media-server.example';
const MAX_BODY = 50 * 1024 * 1024;
const DEVICE_LIMIT = 3;
const SECRET = crypto.randomBytes(32);
const seed = (name) => JSON.parse(fs.readFileSync(path.join(__dirname, 'seed', name), 'utf8'));

// ---------------------------------------------------------------- helpers
class HttpError extends Error {
    constructor(status, message) { super(message); this.status = status; }
}
const fail = (status, message) => { throw new HttpError(status, message); };
const reply = (status, body, type) => ({ reply: true, status, body, type });
const SENT = Symbol('sent');
const sign = (text) => crypto.createHmac('sha256', SECRET).update(text).digest('base64url');
const safeEqual = (a, b) => typeof a === 'string' && a.length === b.length && crypto.timingSafeEqual(Buffer.from(a), Buffer.from(b));
const isoSeconds = (ms) => new Date(ms).toISOString().replace(/\.\d{3}Z$/, 'Z');
const parentOf = (p) => (p.includes('/') ? p.slice(0, p.lastIndexOf('/')) : '');
const escapeHtml = (s) => String(s).replace(/[&<>"]/g, (c) => ({ '&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;' })[c]);
const CONTENT_TYPES = {
    '.pdf': 'application/pdf', '.txt': 'text/plain; charset=utf-8', '.wav': 'audio/wav', '.m4a': 'audio/mp4',
    '.mp3': 'audio/mpeg', '.png': 'image/png', '.jpg': 'image/jpeg', '.json': 'application/json',
};
const contentType = (name) => CONTENT_TYPES[path.extname(name).toLowerCase()] || 'application/octet-stream';

/** Today plus [days] as yyyy-MM-dd in the machine's time zone (the app compares with LocalDate.now()). */
function localDate(days) {
    const d = new Date();
    d.setDate(d.getDate() + days);
    return `${d.getFullYear()}-${String(d.getMonth() + 1).padStart(2, '0')}-${String(d.getDate()).padStart(2, '0')}`;
}

// ---------------------------------------------------------------- generated files
/** A PCM 16-bit mono 8 kHz WAV: a tone of [freq] Hz with short fades. */
function makeWav(freq, seconds = 2, rate = 8000) {
    const n = seconds * rate;
    const data = Buffer.alloc(n * 2);
    for (let i = 0; i < n; i++) {
        const fade = Math.min(1, i / 400, (n - i) / 400);
        data.writeInt16LE(Math.round(Math.sin((2 * Math.PI * freq * i) / rate) * 12000 * fade), i * 2);
    }
    const h = Buffer.alloc(44);
    h.write('RIFF', 0); h.writeUInt32LE(36 + data.length, 4); h.write('WAVE', 8); h.write('fmt ', 12);
    h.writeUInt32LE(16, 16); h.writeUInt16LE(1, 20); h.writeUInt16LE(1, 22); h.writeUInt32LE(rate, 24);
    h.writeUInt32LE(rate * 2, 28); h.writeUInt16LE(2, 32); h.writeUInt16LE(16, 34);
    h.write('data', 36); h.writeUInt32LE(data.length, 40);
    return Buffer.concat([h, data]);
}

/** A PDF with one Letter page per entry of [pages], each holding its text in Helvetica. */
function makePdf(pages) {
    const esc = (s) => s.replace(/[^\x20-\x7e]/g, '?').replace(/[\\()]/g, '\\$&');
    const wrap = (text) => text.split(/\s+/).reduce((lines, word) => {
        const last = lines[lines.length - 1];
        if (last && (last + ' ' + word).length <= 80) lines[lines.length - 1] = last + ' ' + word;
        else lines.push(word);
        return lines;
    }, []);
    const objects = ['<< /Type /Catalog /Pages 2 0 R >>', '', '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>'];
    const kids = [];
    pages.forEach((text) => {
        const stream = `BT /F1 12 Tf 16 TL 56 756 Td ${wrap(text).map((l) => `(${esc(l)}) '`).join(' ')} ET`;
        objects.push(`<< /Length ${stream.length} >>\nstream\n${stream}\nendstream`);
        objects.push(`<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.length} 0 R >>`);
        kids.push(`${objects.length} 0 R`);
    });
    objects[1] = `<< /Type /Pages /Kids [${kids.join(' ')}] /Count ${kids.length} >>`;
    let out = '%PDF-1.4\n';
    const offsets = objects.map((body, i) => {
        const offset = out.length;
        out += `${i + 1} 0 obj\n${body}\nendobj\n`;
        return offset;
    });
    const xref = out.length;
    out += `xref\n0 ${objects.length + 1}\n0000000000 65535 f \n`;
    out += offsets.map((o) => `${String(o).padStart(10, '0')} 00000 n \n`).join('');
    out += `trailer\n<< /Size ${objects.length + 1} /Root 1 0 R >>\nstartxref\n${xref}\n%%EOF\n`;
    return Buffer.from(out, 'latin1');
}

const CRC_TABLE = Array.from({ length: 256 }, (_, n) => {
    let c = n;
    for (let k = 0; k < 8; k++) c = c & 1 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
    return c >>> 0;
});
const crc32 = (buf) => {
    let c = 0xffffffff;
    for (const b of buf) c = CRC_TABLE[(c ^ b) & 0xff] ^ (c >>> 8);
    return (c ^ 0xffffffff) >>> 0;
};

/** A 64x64 RGB PNG with diagonal stripes in a colour that follows from [name]. */
function makePng(name, size = 64) {
    const [r, g, b] = crypto.createHash('md5').update(name).digest();
    const stride = size * 3 + 1;
    const rows = Buffer.alloc(size * stride);
    for (let y = 0; y < size; y++) {
        for (let x = 0; x < size; x++) {
            const light = (x + y) % 16 < 8 ? 1 : 0.75;
            rows.set([r * light, g * light, b * light], y * stride + 1 + x * 3);
        }
    }
    const chunk = (type, data) => {
        const typed = Buffer.concat([Buffer.from(type, 'latin1'), data]);
        const out = Buffer.alloc(typed.length + 8);
        out.writeUInt32BE(data.length, 0);
        typed.copy(out, 4);
        out.writeUInt32BE(crc32(typed), typed.length + 4);
        return out;
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4); ihdr[8] = 8; ihdr[9] = 2;
    return Buffer.concat([Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr), chunk('IDAT', zlib.deflateSync(rows)), chunk('IEND', Buffer.alloc(0))]);
}

// ---------------------------------------------------------------- static tree (/files/static/...)
const staticFiles = new Map(); // "documents/forms/x.pdf" -> { bytes, type, pages? }
const staticDirs = new Map(); // "documents/forms" -> { subdirs: Set, files: [] }
function addStaticDir(p) {
    if (staticDirs.has(p)) return staticDirs.get(p);
    const dir = { subdirs: new Set(), files: [] };
    staticDirs.set(p, dir);
    if (p) addStaticDir(parentOf(p)).subdirs.add(path.posix.basename(p));
    return dir;
}
function addStaticFile(p, file) {
    staticFiles.set(p, file);
    addStaticDir(parentOf(p)).files.push(path.posix.basename(p));
}
function makeLibraryFile(spec) {
    const type = contentType(spec.name);
    if (spec.pages) return { bytes: makePdf(spec.pages), type, pages: spec.pages };
    if (spec.text !== undefined) return { bytes: Buffer.from(spec.text, 'utf8'), type, pages: [spec.text] };
    return { bytes: makeWav(spec.tone || 440), type };
}
(function walk(node, p) {
    addStaticDir(p);
    if (Array.isArray(node)) node.forEach((spec) => addStaticFile(`${p}/${spec.name}`, makeLibraryFile(spec)));
    else for (const [name, child] of Object.entries(node)) walk(child, p ? `${p}/${name}` : name);
})(seed('library.json'), '');

/** Public-site images by URL path; images under /files/static/ join the static tree instead. */
const siteImages = new Map();
function registerImage(urlPath) {
    if (!urlPath) return;
    const png = { bytes: makePng(urlPath), type: 'image/png' };
    if (urlPath.startsWith('/files/static/')) addStaticFile(urlPath.slice('/files/static/'.length), png);
    else siteImages.set(urlPath, png);
}

// ---------------------------------------------------------------- accounts and tokens
const accounts = seed('accounts.json').map((a) => ({ ...a, email: a.email.toLowerCase(), devices: new Map(), pushToken: '' }));
const directoryOnly = seed('directory.json');
let nextDirectoryNumber = 1 + Math.max(...[...accounts.map((a) => a.directoryId), ...directoryOnly.map((p) => p.id)]
    .map((id) => Number(String(id).replace(/\D/g, '')) || 0));
const refreshTokens = new Map(); // refresh token -> email
const byEmail = (email) => accounts.find((a) => a.email === String(email || '').trim().toLowerCase());
const profileOf = (a) => ({ id: a.directoryId, name: a.name, displayName: a.name, position: a.position || '', phone: a.phone || '', email: a.email });
const directory = () => [...accounts.filter((a) => a.role !== 'pending').map(profileOf), ...directoryOnly];
const personName = (id) => (directory().find((p) => p.id === id) || accounts.find((a) => a.directoryId === id) || { name: 'Unknown' }).name;

function idToken(a) {
    const now = Math.floor(Date.now() / 1000);
    const head = Buffer.from(JSON.stringify({ alg: 'HS256', typ: 'JWT' })).toString('base64url');
    const body = Buffer.from(JSON.stringify({ uid: a.uid, email: a.email, role: a.role, name: a.name, iat: now, exp: now + 3600 })).toString('base64url');
    return `${head}.${body}.${sign(`${head}.${body}`)}`;
}
/** The account of a valid, unexpired id token, or null. */
function verifyToken(token) {
    const [head, body, signature, extra] = String(token || '').split('.');
    if (!body || extra !== undefined || !safeEqual(signature, sign(`${head}.${body}`))) return null;
    let claims;
    try { claims = JSON.parse(Buffer.from(body, 'base64url').toString('utf8')); } catch { return null; }
    if (!(claims.exp * 1000 > Date.now())) return null;
    return byEmail(claims.email) || null;
}
function auth(ctx) {
    const match = /^Bearer\s+(\S+)$/i.exec(ctx.req.headers.authorization || '');
    const account = match && verifyToken(match[1]);
    if (!account) fail(401, 'Missing or invalid sign-in token.');
    if (account.role === 'pending') fail(403, 'Your account is pending approval.');
    return account;
}
const firebaseError = (message) => reply(400, { error: { code: 400, message } });

// ---------------------------------------------------------------- request bodies
function readBody(req) {
    return new Promise((resolve, reject) => {
        const chunks = [];
        let size = 0;
        req.on('data', (c) => { size += c.length; if (size <= MAX_BODY) chunks.push(c); });
        req.on('end', () => (size > MAX_BODY ? reject(new HttpError(413, 'The request is too large.')) : resolve(Buffer.concat(chunks))));
        req.on('error', reject);
    });
}
function jsonBody(ctx) {
    if (!ctx.raw.length) return {};
    let value;
    try { value = JSON.parse(ctx.raw.toString('utf8')); } catch { fail(400, 'Invalid JSON body.'); }
    if (!value || typeof value !== 'object' || Array.isArray(value)) fail(400, 'Expected a JSON object.');
    return value;
}
function multipart(ctx) {
    const m = /boundary=(?:"([^"]+)"|([^;]+))/i.exec(ctx.req.headers['content-type'] || '');
    if (!m) fail(400, 'Expected multipart/form-data.');
    const boundary = Buffer.from(`--${(m[1] || m[2]).trim()}`);
    const fields = {};
    const files = {};
    let pos = ctx.raw.indexOf(boundary);
    while (pos !== -1) {
        const start = pos + boundary.length;
        if (ctx.raw.subarray(start, start + 2).toString() === '--') break;
        const next = ctx.raw.indexOf(boundary, start);
        if (next === -1) break;
        const part = ctx.raw.subarray(start + 2, next - 2);
        const split = part.indexOf('\r\n\r\n');
        if (split !== -1) {
            const head = part.subarray(0, split).toString('utf8');
            const data = part.subarray(split + 4);
            const name = /[;\s]name="([^"]*)"/i.exec(head);
            const filename = /filename="([^"]*)"/i.exec(head);
            if (name && filename) files[name[1]] = { filename: filename[1], data };
            else if (name) fields[name[1]] = data.toString('utf8');
        }
        pos = next;
    }
    return { fields, files };
}

// ---------------------------------------------------------------- responses
function sendBytes(ctx, file, name) {
    const { req, res } = ctx;
    const total = file.bytes.length;
    const headers = { 'Content-Type': file.type, 'Accept-Ranges': 'bytes' };
    if (name) headers['Content-Disposition'] = `inline; filename*=UTF-8''${encodeURIComponent(name)}`;
    let start = 0;
    let end = total - 1;
    let status = 200;
    const range = /^bytes=(\d*)-(\d*)$/.exec(req.headers.range || '');
    if (range && (range[1] || range[2])) {
        if (range[1]) { start = Number(range[1]); if (range[2]) end = Math.min(Number(range[2]), total - 1); }
        else start = Math.max(0, total - Number(range[2]));
        if (start > end) {
            res.writeHead(416, { 'Content-Range': `bytes */${total}`, 'Content-Type': 'text/plain; charset=utf-8' });
            res.end('Range not satisfiable.');
            return SENT;
        }
        status = 206;
        headers['Content-Range'] = `bytes ${start}-${end}/${total}`;
    }
    headers['Content-Length'] = end - start + 1;
    res.writeHead(status, headers);
    res.end(req.method === 'HEAD' ? undefined : file.bytes.subarray(start, end + 1));
    return SENT;
}

// ---------------------------------------------------------------- routes
const routes = [];
const route = (method, pattern, handler) => routes.push({ method, re: new RegExp(`^${pattern}$`), handler });

// Firebase Auth REST (identitytoolkit / securetoken)
route('POST', '/v1/accounts:signInWithPassword', (ctx) => {
    const body = jsonBody(ctx);
    if (!String(body.email || '').trim()) return firebaseError('INVALID_EMAIL');
    if (!body.password) return firebaseError('MISSING_PASSWORD');
    const a = byEmail(body.email);
    if (!a || a.password !== body.password) return firebaseError('INVALID_LOGIN_CREDENTIALS');
    const refreshToken = crypto.randomBytes(24).toString('base64url');
    refreshTokens.set(refreshToken, a.email);
    return {
        kind: 'identitytoolkit#VerifyPasswordResponse', localId: a.uid, email: a.email, displayName: a.name,
        idToken: idToken(a), registered: true, refreshToken, expiresIn: '3600',
    };
});
route('POST', '/v1/token', (ctx) => {
    const form = new URLSearchParams(ctx.raw.toString('utf8'));
    if (form.get('grant_type') !== 'refresh_token') return firebaseError('INVALID_GRANT_TYPE');
    const refreshToken = form.get('refresh_token') || '';
    const a = byEmail(refreshTokens.get(refreshToken));
    if (!a) return firebaseError('INVALID_REFRESH_TOKEN');
    const token = idToken(a);
    return { access_token: token, expires_in: '3600', token_type: 'Bearer', refresh_token: refreshToken, id_token: token, user_id: a.uid };
});

// Accounts and devices
route('POST', '/api/auth/signup', (ctx) => {
    const body = jsonBody(ctx);
    const name = String(body.name || '').trim();
    const email = String(body.email || '').trim().toLowerCase();
    const password = String(body.password || '');
    if (!name) fail(400, 'Name is required.');
    if (!/^[^\s@]+@[^\s@]+$/.test(email)) fail(400, 'A valid email is required.');
    if (password.length < 6) fail(400, 'Password must be at least 6 characters.');
    if (byEmail(email)) fail(409, 'An account with this email already exists.');
    accounts.push({
        uid: `uid-${crypto.randomBytes(8).toString('hex')}`, email, password, role: 'pending', name,
        directoryId: `u${nextDirectoryNumber++}`, position: '', phone: String(body.phone || '').trim(),
        address: String(body.address || '').trim(), devices: new Map(), pushToken: '',
    });
    return reply(201, { message: 'Your account has been created and is pending approval.' });
});
route('POST', '/api/device-access/register', (ctx) => {
    const a = auth(ctx);
    const body = jsonBody(ctx);
    const deviceId = String(body.device_id || '').trim();
    if (!deviceId) fail(400, 'device_id is required.');
    if (body.email && String(body.email).trim().toLowerCase() !== a.email) fail(403, 'The email does not match the signed-in account.');
    if (!a.devices.has(deviceId) && a.devices.size >= DEVICE_LIMIT) {
        return { allowed: false, error: `This account is already signed in on ${DEVICE_LIMIT} devices. Sign out on another device first.` };
    }
    a.devices.set(deviceId, { name: body.device_name, platform: body.platform, model: body.device_model, lastSeen: Date.now() });
    if (String(body.push_token || '').trim()) a.pushToken = String(body.push_token).trim();
    return { allowed: true };
});
route('POST', '/api/device-access/logout', (ctx) => {
    const a = auth(ctx);
    a.devices.delete(String(jsonBody(ctx).device_id || '').trim());
    return { ok: true };
});
route('POST', '/api/device_token', (ctx) => {
    const a = auth(ctx);
    const token = String(jsonBody(ctx).device_token || '').trim();
    if (!token) fail(400, 'device_token is required.');
    a.pushToken = token;
    return { ok: true };
});

// Directory and messaging
route('GET', '/api/directory', (ctx) => { auth(ctx); return { directory: directory() }; });

const conversations = [];
let nextConversationId = 1;
let nextMessageId = 1;
const now = Date.now();
for (const c of seed('conversations.json')) {
    const conversation = { id: nextConversationId++, participants: c.participants, messages: [], lastRead: {} };
    for (const m of c.messages) {
        const message = { id: nextMessageId++, sender: m.from, text: m.text, sentAt: isoSeconds(now - m.minutesAgo * 60000) };
        conversation.messages.push(message);
        conversation.lastRead[m.from] = message.id;
    }
    conversations.push(conversation);
}
const messageView = (m) => ({ id: m.id, senderDirectoryUserId: m.sender, senderName: personName(m.sender), text: m.text, sentAt: m.sentAt });
function conversationView(c, me) {
    const last = c.messages[c.messages.length - 1];
    return {
        id: c.id,
        title: c.participants.filter((p) => p !== me).map(personName).join(', '),
        lastMessage: last ? last.text : '',
        unreadCount: c.messages.filter((m) => m.sender !== me && m.id > (c.lastRead[me] || 0)).length,
    };
}
function myConversation(a, id) {
    const c = conversations.find((x) => x.id === Number(id));
    if (!c || !c.participants.includes(a.directoryId)) fail(404, 'Conversation not found.');
    return c;
}
const lastActivity = (c) => (c.messages.length ? c.messages[c.messages.length - 1].id : 0);

route('GET', '/api/messages/me', (ctx) => {
    const a = auth(ctx);
    return { profile: { id: a.directoryId, name: a.name } };
});
route('GET', '/api/messages/conversations', (ctx) => {
    const me = auth(ctx).directoryId;
    const mine = conversations.filter((c) => c.participants.includes(me)).sort((x, y) => lastActivity(y) - lastActivity(x) || y.id - x.id);
    return { conversations: mine.map((c) => conversationView(c, me)) };
});
route('POST', '/api/messages/conversations/direct', (ctx) => {
    const me = auth(ctx).directoryId;
    const other = String(jsonBody(ctx).recipientDirectoryUserId || '').trim();
    if (!other) fail(400, 'recipientDirectoryUserId is required.');
    if (other === me) fail(400, 'You cannot start a conversation with yourself.');
    if (!directory().some((p) => p.id === other)) fail(404, 'That minister is not in the directory.');
    let c = conversations.find((x) => x.participants.length === 2 && x.participants.includes(me) && x.participants.includes(other));
    if (!c) {
        c = { id: nextConversationId++, participants: [me, other], messages: [], lastRead: {} };
        conversations.push(c);
    }
    return { conversation: conversationView(c, me) };
});
route('GET', '/api/messages/conversations/(\\d+)/messages', (ctx, id) => {
    const a = auth(ctx);
    return { messages: myConversation(a, id).messages.map(messageView) };
});
route('POST', '/api/messages/conversations/(\\d+)/messages', (ctx, id) => {
    const a = auth(ctx);
    const c = myConversation(a, id);
    const text = String(jsonBody(ctx).text || '').trim();
    if (!text) fail(400, 'Message text is required.');
    const message = { id: nextMessageId++, sender: a.directoryId, text, sentAt: isoSeconds(Date.now()) };
    c.messages.push(message);
    c.lastRead[a.directoryId] = message.id;
    return reply(201, { message: messageView(message), conversation: conversationView(c, a.directoryId) });
});
route('POST', '/api/messages/conversations/(\\d+)/read', (ctx, id) => {
    const a = auth(ctx);
    const c = myConversation(a, id);
    c.lastRead[a.directoryId] = lastActivity(c);
    return { ok: true };
});

// Chat rooms and presence (the socket.io side is at the bottom)
const chatrooms = new Map(); // chatroom id -> messages, oldest first
let nextChatMessageId = 1;
for (const [roomId, messages] of Object.entries(seed('chatrooms.json'))) {
    chatrooms.set(roomId, messages.map((m) => ({
        id: nextChatMessageId++, chatroom_id: roomId, sender_id: personName(m.sender), content: m.content,
        sent_at: isoSeconds(now - m.minutesAgo * 60000),
    })));
}
const online = new Map(); // socket id -> account
function onlineUsers() {
    const unique = new Map([...online.values()].map((a) => [a.email, a]));
    return [...unique.values()].map((a) => ({ id: a.directoryId, name: a.name, email: a.email, is_online: true, position: a.position || '' }));
}
let io;

route('GET', '/api/online_users', () => ({ online_users: onlineUsers() }));
route('GET', '/api/chatrooms/([^/]+)/messages', (ctx, roomId) => {
    auth(ctx);
    return { messages: chatrooms.get(roomId) || [] };
});
route('POST', '/api/chatrooms/([^/]+)/messages', (ctx, roomId) => {
    const a = auth(ctx);
    const body = jsonBody(ctx);
    const content = String(body.content || '').trim();
    if (!content) fail(400, 'Message content is required.');
    const sentAt = Date.parse(body.sent_at);
    const message = {
        id: nextChatMessageId++, chatroom_id: roomId, sender_id: String(body.sender_id || '').trim() || a.name,
        content, sent_at: isoSeconds(Number.isNaN(sentAt) ? Date.now() : sentAt),
    };
    if (!chatrooms.has(roomId)) chatrooms.set(roomId, []);
    chatrooms.get(roomId).push(message);
    io.to(roomId).emit('receive_message', message);
    return reply(201, { message });
});

// Churches, events, announcements, ministers message
const churches = seed('churches.json');
route('GET', '/files/static/widgets/churches_with_services\\.json', (ctx) => { auth(ctx); return churches; });

const eventSeeds = seed('events.json');
eventSeeds.forEach((e) => registerImage(e.imageUrl));
function currentEvents() {
    return eventSeeds.map((e) => {
        const event = { name: e.name, title: e.title || '', location: e.location || '' };
        if (e.imageUrl) event.imageUrl = e.imageUrl;
        if (e.startOffset !== undefined) event.startDate = localDate(e.startOffset);
        if (e.endOffset !== undefined) event.endDate = localDate(e.endOffset);
        event.serviceTimes = (e.serviceTimes || []).map((s) => (s.offset !== undefined ? { date: localDate(s.offset), time: s.time || '' } : { time: s.time || '' }));
        return event;
    });
}
route('GET', '/api/events', () => currentEvents());
route('GET', '/events', () => {
    const today = localDate(0);
    const upcoming = currentEvents().filter((e) => {
        const dates = [e.startDate, e.endDate, ...e.serviceTimes.map((s) => s.date)].filter(Boolean);
        return !dates.length || dates.some((d) => d >= today);
    });
    const sections = upcoming.map((e) => {
        const when = e.serviceTimes.filter((s) => s.date).map((s) => `${s.date} ${s.time}`).join(', ')
            || [e.startDate, e.endDate].filter(Boolean).join(' to ') || e.serviceTimes.map((s) => s.time).join(', ');
        return `<section>${e.imageUrl ? `<img src="${escapeHtml(e.imageUrl)}" alt="" width="64" height="64">` : ''}`
            + `<h2>${escapeHtml(e.name)}</h2><p>${escapeHtml(e.title)}</p><p>${escapeHtml(when)}</p><p>${escapeHtml(e.location)}</p></section>`;
    });
    return reply(200, `<!doctype html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">`
        + `<title>Telridor Events</title></head><body><h1>Upcoming events</h1>${sections.join('\n')}</body></html>`, 'text/html; charset=utf-8');
});
route('GET', '/images/(.+)', (ctx, p) => {
    const image = siteImages.get(`/images/${p}`);
    if (!image) fail(404, 'Not found.');
    return sendBytes(ctx, image);
});

const announcements = seed('announcements.json').map((a) => {
    registerImage(a.imageUrl);
    return {
        id: a.id, title: a.title, content: a.content, imageUrl: a.imageUrl ? API + a.imageUrl : '',
        createdAt: isoSeconds(now - a.hoursAgo * 3600000), seenBy: new Set(a.seenBy || []),
    };
});
route('GET', '/api/announcements', (ctx) => {
    const a = auth(ctx);
    const email = String(ctx.query.get('email') || a.email).trim().toLowerCase();
    if (email !== a.email) fail(403, 'You can only read your own announcements.');
    const includeSeen = ctx.query.get('include_seen') === '1';
    const list = announcements
        .map(({ seenBy, ...item }) => ({ ...item, seen: seenBy.has(email) }))
        .filter((item) => includeSeen || !item.seen)
        .sort((x, y) => y.createdAt.localeCompare(x.createdAt));
    return { announcements: list };
});
route('POST', '/api/announcements/(\\d+)/read', (ctx, id) => {
    const a = auth(ctx);
    const email = String(jsonBody(ctx).email || a.email).trim().toLowerCase();
    if (email !== a.email) fail(403, 'You can only mark your own announcements.');
    const item = announcements.find((x) => x.id === Number(id));
    if (!item) fail(404, 'Announcement not found.');
    item.seenBy.add(email);
    return { ok: true };
});
const ministersMessage = seed('ministers-message.json');
route('GET', '/ministers-message', (ctx) => { auth(ctx); return ministersMessage; });

// Static files and folder listings: {"subdirs":[…],"files":[{"name"}]} for a folder, the bytes for a file
route('GET', '/files/static(?:/(.*))?', (ctx, rest = '') => {
    const p = rest.replace(/\/+$/, '');
    if (!rest.endsWith('/') && staticFiles.has(p)) return sendBytes(ctx, staticFiles.get(p));
    const dir = staticDirs.get(p);
    if (!dir) fail(404, 'Not found.');
    return { subdirs: [...dir.subdirs].sort(), files: dir.files.map((name) => ({ name })) };
});

// Document search over the text of the PDFs and text files under documents/
route('GET', '/api/search', (ctx) => {
    const query = String(ctx.query.get('q') || '').trim().toLowerCase().replace(/\s+/g, ' ');
    if (query.length < 2) return [];
    const words = query.split(' ');
    const results = [];
    for (const [file, f] of staticFiles) {
        if (!f.pages || !file.startsWith('documents/')) continue;
        f.pages.forEach((text, page) => {
            const lower = text.toLowerCase();
            if (!words.every((w) => lower.includes(w))) return;
            const term = lower.includes(query) ? query : words[0];
            const at = lower.indexOf(term);
            const from = at - 60;
            const to = at + term.length + 60;
            const start = from > 0 ? text.lastIndexOf(' ', from) + 1 : 0;
            const space = text.indexOf(' ', to);
            const end = to < text.length && space !== -1 ? space : text.length;
            const snippet = `${start > 0 ? '...' : ''}${text.slice(start, end).trim()}${end < text.length ? '...' : ''}`;
            results.push({ file, page, snippet, fileType: path.extname(file).slice(1).toLowerCase() });
        });
    }
    return results;
});

// Role-based media catalogue; links are signed and expire after an hour, or after the item's expiresIn
// seconds (a live link); a WAV lasts the item's seconds (default 2)
const mediaItems = seed('media.json').map((m) => ({
    ...m, content: m.source ? staticFiles.get(m.source) : { bytes: makeWav(m.tone || 440, m.seconds), type: contentType(m.file) },
}));
const MEDIA_CATEGORIES = [
    ['all', 'All Media', () => true],
    ['sermonAudio', 'Sermon Audio', (m) => m.type === 'audio' && m.category === 'sermon_audio'],
    ['songs', 'Songs', (m) => m.type === 'audio' && m.category === 'song'],
    ['video', 'Video', (m) => m.type === 'video'],
    ['document', 'Documents', (m) => m.type === 'document'],
    ['privateMedia', 'Private Media', (m) => m.category === 'private'],
];
const visibleMedia = (a) => mediaItems.filter((m) => !m.roles || m.roles.includes(a.role));

route('GET', '/api/app/media/summary', (ctx) => {
    const visible = visibleMedia(auth(ctx));
    const categories = MEDIA_CATEGORIES
        .map(([id, title, test]) => ({ id, title, count: visible.filter(test).length }))
        .filter((c) => c.id === 'all' || c.count > 0);
    return { categories };
});
route('GET', '/api/app/media', (ctx) => {
    const a = auth(ctx);
    const type = ctx.query.get('type');
    const category = ctx.query.get('category');
    const limit = Number(ctx.query.get('limit')) || Infinity;
    const now = Math.floor(Date.now() / 1000);
    const items = visibleMedia(a)
        .filter((m) => (!type || m.type === type) && (!category || m.category === category))
        .slice(0, limit)
        .map((m) => {
            const expires = now + (m.expiresIn || 3600);
            return {
                title: m.title,
                url: `${MEDIA}/media/${encodeURIComponent(m.file)}?expires=${expires}&sig=${sign(`media:${m.file}:${expires}`)}`,
                type: m.type, category: m.category, expiresAt: isoSeconds(expires * 1000),
            };
        });
    return { items };
});
route('GET', '/media/([^/]+)', (ctx, file) => {
    const item = mediaItems.find((m) => m.file === file);
    if (!item) fail(404, 'Not found.');
    const expires = ctx.query.get('expires') || '';
    if (!safeEqual(ctx.query.get('sig') || '', sign(`media:${file}:${expires}`))) fail(403, 'Invalid media link.');
    if (Number(expires) * 1000 < Date.now()) fail(403, 'This media link has expired.');
    return sendBytes(ctx, item.content);
});
const heartbeats = new Map(); // email -> last heartbeat
route('POST', '/api/playback_heartbeat', (ctx) => {
    const a = auth(ctx);
    const body = jsonBody(ctx);
    if (!String(body.file || '').trim()) fail(400, 'file is required.');
    heartbeats.set(a.email, { file: String(body.file), mediaType: String(body.media_type || 'audio'), at: isoSeconds(Date.now()) });
    return { ok: true };
});

// File Exchange over a real folder tree in a temp dir
const FX_ROOT = fs.realpathSync(fs.mkdtempSync(path.join(os.tmpdir(), 'telridor-file-exchange-')));
const fxSeed = seed('file-exchange.json');
fxSeed.folders.forEach((f) => fs.mkdirSync(path.join(FX_ROOT, f), { recursive: true }));
for (const [p, text] of Object.entries(fxSeed.files)) fs.writeFileSync(path.join(FX_ROOT, p), text);
const myFolder = (a) => `Ministers/${a.name.replace(/[\\/]/g, '-')}`;
accounts.forEach((a) => fs.mkdirSync(path.join(FX_ROOT, myFolder(a)), { recursive: true }));
const fxUrl = (p) => `${API}/api/file-exchange/download?path=${encodeURIComponent(p)}&sig=${sign(`fx:${p}`)}`;
const isSuperAdmin = (a) => a.role === 'super-admin';
const insideMine = (a, p) => p.startsWith(`${myFolder(a)}/`);

/** A relative path inside FX_ROOT ("" is the root); anything escaping it is refused. */
function fxResolve(value) {
    const raw = String(value || '');
    const parts = raw.split('/').filter(Boolean);
    if (raw.includes('\\') || raw.includes('\0') || parts.some((s) => s === '.' || s === '..')) fail(400, 'Invalid path.');
    const rel = parts.join('/');
    const abs = path.join(FX_ROOT, rel);
    if (abs !== FX_ROOT && !abs.startsWith(FX_ROOT + path.sep)) fail(400, 'Invalid path.');
    return { rel, abs, stat: fs.statSync(abs, { throwIfNoEntry: false }) };
}
function fxListing(a, value) {
    const { rel, abs, stat } = fxResolve(value);
    if (!stat || !stat.isDirectory()) fail(404, 'Folder not found.');
    const entries = fs.readdirSync(abs, { withFileTypes: true }).sort((x, y) => x.name.localeCompare(y.name));
    const child = (name) => (rel ? `${rel}/${name}` : name);
    const mine = myFolder(a);
    return {
        currentPath: rel,
        folders: entries.filter((e) => e.isDirectory()).map((e) => ({ name: e.name, path: child(e.name) })),
        files: entries.filter((e) => e.isFile()).map((e) => ({
            name: e.name, path: child(e.name), url: fxUrl(child(e.name)), size: fs.statSync(path.join(abs, e.name)).size,
        })),
        breadcrumbs: rel ? rel.split('/').map((name, i, all) => ({ name, path: all.slice(0, i + 1).join('/') })) : [],
        canUploadHere: isSuperAdmin(a) || rel === mine || insideMine(a, rel),
        isSuperAdmin: isSuperAdmin(a),
        myFolderPath: mine,
    };
}
function fxAuth(ctx) {
    const a = auth(ctx);
    fs.mkdirSync(path.join(FX_ROOT, myFolder(a)), { recursive: true });
    return a;
}
route('GET', '/api/file-exchange/tree', (ctx) => fxListing(fxAuth(ctx), ctx.query.get('path')));
route('POST', '/api/file-exchange/folders', (ctx) => {
    const a = fxAuth(ctx);
    const body = jsonBody(ctx);
    if (!isSuperAdmin(a)) fail(403, 'Only super-admin accounts can create folders.');
    const name = String(body.name || '').trim();
    if (!name) fail(400, 'Folder name is required.');
    if (/[\\/\0]/.test(name) || name === '.' || name === '..') fail(400, 'Invalid folder name.');
    const parent = fxResolve(body.parentPath);
    if (!parent.stat || !parent.stat.isDirectory()) fail(404, 'Folder not found.');
    const target = path.join(parent.abs, name);
    if (fs.existsSync(target)) fail(409, 'A folder with this name already exists.');
    fs.mkdirSync(target);
    return fxListing(a, parent.rel);
});
route('DELETE', '/api/file-exchange/folders', (ctx) => {
    const a = fxAuth(ctx);
    const target = fxResolve(jsonBody(ctx).path);
    if (!isSuperAdmin(a)) fail(403, 'Only super-admin accounts can delete folders.');
    if (!target.rel) fail(400, 'The root folder cannot be deleted.');
    if (!target.stat || !target.stat.isDirectory()) fail(404, 'Folder not found.');
    fs.rmSync(target.abs, { recursive: true });
    return fxListing(a, parentOf(target.rel));
});
route('DELETE', '/api/file-exchange/file', (ctx) => {
    const a = fxAuth(ctx);
    const target = fxResolve(jsonBody(ctx).path);
    if (!target.stat || !target.stat.isFile()) fail(404, 'File not found.');
    if (!isSuperAdmin(a) && !insideMine(a, target.rel)) fail(403, 'You can only delete files in your own folder.');
    fs.unlinkSync(target.abs);
    return fxListing(a, parentOf(target.rel));
});
route('POST', '/api/file-exchange/upload/my-folder', (ctx) => {
    const a = fxAuth(ctx);
    const file = multipart(ctx).files.file;
    if (!file) fail(400, 'Choose a file to upload.');
    const name = path.posix.basename(file.filename.replace(/\\/g, '/')).trim();
    if (!name || name === '.' || name === '..') fail(400, 'Invalid file name.');
    if (!file.data.length) fail(400, 'The file is empty.');
    fs.writeFileSync(path.join(FX_ROOT, myFolder(a), name), file.data);
    return reply(201, fxListing(a, myFolder(a)));
});
route('GET', '/api/file-exchange/download', (ctx) => {
    const p = ctx.query.get('path') || '';
    if (!safeEqual(ctx.query.get('sig') || '', sign(`fx:${p}`))) auth(ctx);
    const target = fxResolve(p);
    if (!target.stat || !target.stat.isFile()) fail(404, 'File not found.');
    const name = path.basename(target.abs);
    return sendBytes(ctx, { bytes: fs.readFileSync(target.abs), type: contentType(name) }, name);
});

// Sermon jobs: an upload moves through its steps to an audio output; transcribe adds a transcript
const jobs = new Map(); // job id -> { owner, audio, transcript, job (the JSON the app reads) }
let nextJobNumber = 1;
const outputUrl = (jobId, kind) => `${API}/api/sermons/jobs/${jobId}/outputs/${kind}?sig=${sign(`job:${jobId}:${kind}`)}`;
function ownJob(a, id) {
    const entry = jobs.get(id);
    if (!entry || entry.owner !== a.email) fail(404, 'Sermon job not found.');
    return entry;
}
/** Runs [steps] ([delay ms, changes]) one after another on the job. */
function advance(job, steps) {
    let delay = 0;
    for (const [ms, changes] of steps) {
        delay += ms;
        setTimeout(() => Object.assign(job, typeof changes === 'function' ? changes() : changes), delay);
    }
}
route('GET', '/api/sermons/jobs', (ctx) => {
    const a = auth(ctx);
    const mine = [...jobs.values()].filter((e) => e.owner === a.email).reverse().map((e) => e.job);
    return { jobs: mine, count: mine.length };
});
route('GET', '/api/sermons/jobs/([^/]+)', (ctx, id) => ({ job: ownJob(auth(ctx), id).job }));
route('POST', '/api/sermons/recordings', (ctx) => {
    const a = auth(ctx);
    const { fields, files } = multipart(ctx);
    const speaker = String(fields.speakerName || '').trim();
    const date = String(fields.sermonDate || '').trim();
    if (!speaker) fail(400, 'Speaker name is required.');
    if (!/^\d{4}-\d{2}-\d{2}$/.test(date)) fail(400, 'Sermon date must be yyyy-MM-dd.');
    if (!files.file || !files.file.data.length) fail(400, 'A recording file is required.');
    const id = `job-${nextJobNumber++}-${crypto.randomBytes(4).toString('hex')}`;
    const job = {
        job_id: id, status: 'processing', step: 'upload', progress: 10, error: '', warnings: [],
        sermon_title: String(fields.sermonTitle || '').trim(), speaker_name: speaker, sermon_date: date,
        original_filename: files.file.filename, outputs: [], is_terminal: false,
    };
    jobs.set(id, { owner: a.email, audio: files.file.data, transcript: '', job });
    advance(job, [
        [1000, { step: 'convert', progress: 60 }],
        [1000, () => ({
            status: 'completed', step: 'done', progress: 100, is_terminal: true,
            outputs: [{ label: 'Audio', path: `sermons/${id}/audio.m4a`, kind: 'audio', url: outputUrl(id, 'audio') }],
        })],
    ]);
    return reply(201, { job });
});
route('POST', '/api/sermons/jobs/([^/]+)/transcribe', (ctx, id) => {
    const entry = ownJob(auth(ctx), id);
    const { job } = entry;
    if (job.status === 'processing') fail(409, 'The job is still processing.');
    if (!job.outputs.some((o) => o.kind === 'audio')) fail(409, 'The job has no audio output to transcribe.');
    if (job.outputs.some((o) => o.kind === 'transcript')) fail(409, 'The job already has a transcript.');
    Object.assign(job, { status: 'processing', step: 'transcribe', progress: 0, is_terminal: false });
    advance(job, [
        [1000, { progress: 50 }],
        [1000, () => {
            entry.transcript = `Transcript of "${job.sermon_title || 'Untitled sermon'}" by ${job.speaker_name} (${job.sermon_date})\n\n`
                + 'No speech-to-text service is available on this stand-in server, so this transcript holds no recognised words.\n';
            return {
                status: 'completed', step: 'done', progress: 100, is_terminal: true,
                outputs: [...job.outputs, { label: 'Transcript', path: `sermons/${id}/transcript.txt`, kind: 'transcript', url: outputUrl(id, 'transcript') }],
            };
        }],
    ]);
    return { job };
});
route('GET', '/api/sermons/jobs/([^/]+)/outputs/(audio|transcript)', (ctx, id, kind) => {
    const entry = jobs.get(id);
    if (!safeEqual(ctx.query.get('sig') || '', sign(`job:${id}:${kind}`)) && (!entry || auth(ctx).email !== entry.owner)) fail(404, 'Not found.');
    if (!entry || !entry.job.outputs.some((o) => o.kind === kind)) fail(404, 'Not found.');
    return kind === 'audio'
        ? sendBytes(ctx, { bytes: entry.audio, type: contentType(entry.job.original_filename) }, 'audio.m4a')
        : sendBytes(ctx, { bytes: Buffer.from(entry.transcript, 'utf8'), type: 'text/plain; charset=utf-8' }, 'transcript.txt');
});

// ---------------------------------------------------------------- server
async function handle(req, res) {
    const started = Date.now();
    res.on('finish', () => console.log(`${req.method} ${req.headers.host || '-'}${req.url} -> ${res.statusCode} (${Date.now() - started} ms)`));
    try {
        const url = new URL(req.url, 'https://localhost');
        let pathname;
        try { pathname = decodeURIComponent(url.pathname); } catch { fail(400, 'Invalid path.'); }
        const method = req.method === 'HEAD' ? 'GET' : req.method;
        let match;
        const found = routes.find((r) => r.method === method && (match = r.re.exec(pathname)));
        if (!found) fail(404, 'Not found.');
        const ctx = { req, res, url, query: url.searchParams, raw: await readBody(req) };
        const result = await found.handler(ctx, ...match.slice(1));
        if (result === SENT) return;
        const { status, body, type } = result && result.reply ? result : { status: 200, body: result };
        const text = typeof body === 'string' ? body : JSON.stringify(body);
        res.writeHead(status, { 'Content-Type': type || 'application/json; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
        res.end(text);
    } catch (error) {
        const status = error instanceof HttpError ? error.status : 500;
        if (status === 500) console.error(error);
        if (res.headersSent) return res.destroy();
        const text = status === 500 ? 'The server failed to handle the request.' : error.message;
        res.writeHead(status, { 'Content-Type': 'text/plain; charset=utf-8', 'Content-Length': Buffer.byteLength(text) });
        res.end(text);
    }
}

const server = https.createServer({ pfx: fs.readFileSync(PFX), passphrase: 'changeit' }, handle);
io = new Server(server);
io.use((socket, next) => {
    const account = verifyToken(socket.handshake.auth && socket.handshake.auth.idToken);
    if (!account || account.role === 'pending') return next(new Error('Missing or invalid sign-in token.'));
    socket.data.account = account;
    return next();
});
io.on('connection', (socket) => {
    const markOnline = (identity) => {
        const account = verifyToken(identity && identity.idToken);
        if (account && account.role !== 'pending') online.set(socket.id, account);
    };
    socket.on('user_online', markOnline);
    socket.on('heartbeat', markOnline);
    socket.on('user_offline', () => online.delete(socket.id));
    socket.on('disconnect', () => online.delete(socket.id));
    socket.on('join_chatroom', (p) => { if (p && p.chatroom_id) socket.join(String(p.chatroom_id)); });
    socket.on('leave_chatroom', (p) => { if (p && p.chatroom_id) socket.leave(String(p.chatroom_id)); });
    socket.on('request_online_users', () => socket.emit('online_users', { online_users: onlineUsers() }));
});

function shutdown(code = 0) {
    fs.rmSync(FX_ROOT, { recursive: true, force: true });
    process.exit(code);
}
process.on('SIGTERM', () => shutdown());
process.on('SIGINT', () => shutdown());
server.on('error', (error) => { console.error(`The server could not start: ${error.message}`); shutdown(1); });
server.listen(PORT, HOST, () => console.log(`stand-in server on https://${HOST}:${PORT} (File Exchange root ${FX_ROOT})`));
