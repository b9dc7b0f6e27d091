"""Stand-in for the AI proxy that SparkIme's Ask Spark posts to; the real server can't be had here.

    python3 stubs/ai_proxy.py PORT

Listens on 127.0.0.1:PORT and takes the POST that SparkIme.callProxy sends (JSON with model,
max_tokens, temperature, is_pro and messages; headers x-app-secret and x-device-id). It counts
requests per device per day and answers 429 past FREE_PER_DAY unless is_pro is true; otherwise it
rewrites the draft in the user message three ways (witty, warm, bold) and answers in the chat
completion shape that SparkIme.parseSuggestions reads: choices[0].message.content holding
{"suggestions": [...]}.
"""
import datetime
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FREE_PER_DAY = 3
counts = {}


def draft_of(messages):
    user = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
    quoted = re.search(r'"""\n(.*)\n"""', user, re.S)
    return " ".join((quoted.group(1) if quoted else user).split())


def rewrites(draft):
    core = draft.rstrip(".!?,")[:100]
    if not core:
        return []
    lower = core[0].lower() + core[1:]
    return [
        f"Okay, hear me out: {lower}? 😏",
        f"Hey you 😊 {lower}, if you're up for it.",
        f"{core[0].upper() + core[1:]}. Let's make it happen!",
    ]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        key = (self.headers.get("x-device-id", "unknown"), datetime.date.today())
        counts[key] = counts.get(key, 0) + 1
        if counts[key] > FREE_PER_DAY and body.get("is_pro") is not True:
            return self.reply(429, {"error": "free daily limit reached"})
        content = json.dumps({"suggestions": rewrites(draft_of(body.get("messages", [])))})
        self.reply(200, {"choices": [{"message": {"role": "assistant", "content": content}}]})

    def reply(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
