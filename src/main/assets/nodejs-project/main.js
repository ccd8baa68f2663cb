// The Node.js server that NodeService runs inside the app, on port 3000.
'use strict';
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');

// Captions come from YouTube's timedtext endpoint; the environment can point it elsewhere.
const YOUTUBE_BASE_URL = process.env.YOUTUBE_BASE_URL || 'https://www.youtube.com';
const DEVICE_ID_FILE = path.join(__dirname, 'device_id.txt');

const ENTITIES = { amp: '&', lt: '<', gt: '>', quot: '"', apos: "'" };
function decodeEntities(text) {
  return text.replace(/&(#x[\da-f]+|#\d+|[a-z]+);/gi, (entity, name) => {
    if (name[0] !== '#') return ENTITIES[name.toLowerCase()] || entity;
    return String.fromCodePoint(name[1].toLowerCase() === 'x' ? parseInt(name.slice(2), 16) : +name.slice(1));
  });
}

// The id is made once and kept in this folder, so it survives restarts of the server.
function deviceId() {
  if (!fs.existsSync(DEVICE_ID_FILE)) fs.writeFileSync(DEVICE_ID_FILE, crypto.randomUUID());
  return fs.readFileSync(DEVICE_ID_FILE, 'utf8').trim();
}

async function transcript(videoId) {
  if (!videoId) return [400, { error: 'Missing video id' }];
  const response = await fetch(`${YOUTUBE_BASE_URL}/api/timedtext?lang=en&v=${encodeURIComponent(videoId)}`);
  const xml = response.ok ? await response.text() : '';
  const captions = [...xml.matchAll(/<text start="([\d.]+)"[^>]*>([\s\S]*?)<\/text>/g)]
    // Caption text is often escaped twice (&amp;#39;), so entities are decoded twice.
    .map(match => ({ start: +match[1], text: decodeEntities(decodeEntities(match[2])) }));
  if (captions.length === 0) return [404, { error: `No captions for video ${videoId}` }];
  return [200, { videoId, captions }];
}

const server = http.createServer(async (req, res) => {
  const send = (status, body) => {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(body));
  };
  const { pathname } = new URL(req.url, 'http://localhost');
  try {
    if (req.method === 'GET' && pathname === '/versions') return send(200, process.versions);
    if (req.method === 'GET' && pathname.startsWith('/transcript/')) {
      return send(...await transcript(decodeURIComponent(pathname.slice('/transcript/'.length))));
    }
    if (req.method === 'GET' && pathname === '/info/device-id') return send(200, { deviceId: deviceId() });
    if (req.method === 'POST' && pathname === '/exit') {
      res.on('finish', () => process.exit(0));
      return send(200, { exiting: true });
    }
    send(404, { error: `No route for ${req.method} ${pathname}` });
  } catch (error) {
    send(500, { error: error.message });
  }
});
server.listen(3000, () => console.log('Node.js server listening on port 3000'));
