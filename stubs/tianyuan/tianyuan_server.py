#!/usr/bin/env python3
"""Stand-in for the Tianyuan identity service (a sign-in service, not rebuilt here).

Serves the three calls the platform makes (security/tianyuan/*):
  POST /token      form client_id, client_secret, grant_type=password, username, password, scope, sysID, groupid
                   -> {"access_token": ...}, or 401 for an unknown user or wrong password
  GET  /userinfo   Authorization: Bearer <token> -> {"Acnt_Name", "Oprt_Name", "Dept_Info": [{"Dept_Name"}]}
  GET  /usergroup  ?SysI_ID=...  Authorization: Bearer <token> -> {"FuncInfo": [{"Func_Name"}]}
Users come from a JSON file (default: users.json beside this file). Tokens live in memory.
Usage: python3 stubs/tianyuan/tianyuan_server.py [port] [users.json]   (port 9099 by default)
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 9099
USERS_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), 'users.json')
with open(USERS_FILE, encoding='utf-8') as f:
    USERS = {u['name']: u for u in json.load(f)}
TOKENS = {}


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', 'application/json;charset=UTF-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def user_of_token(self):
        auth = self.headers.get('Authorization', '')
        return TOKENS.get(auth[len('Bearer '):] if auth.startswith('Bearer ') else auth)

    def do_POST(self):
        if urlparse(self.path).path != '/token':
            return self.answer(404, {'error': 'not_found'})
        length = int(self.headers.get('Content-Length', 0))
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode('utf-8')).items()}
        user = USERS.get(form.get('username'))
        if form.get('grant_type') != 'password' or user is None or user['password'] != form.get('password'):
            return self.answer(401, {'error': 'invalid_grant'})
        token = secrets.token_hex(16)
        TOKENS[token] = user
        self.answer(200, {'access_token': token, 'token_type': 'bearer'})

    def do_GET(self):
        path = urlparse(self.path).path
        user = self.user_of_token()
        if user is None:
            return self.answer(401, {'error': 'invalid_token'})
        if path == '/userinfo':
            return self.answer(200, {'Acnt_Name': user['name'], 'Oprt_Name': user.get('displayName', user['name']),
                                     'Dept_Info': [{'Dept_Name': d} for d in user.get('depts', [])]})
        if path == '/usergroup':
            return self.answer(200, {'FuncInfo': [{'Func_Name': g} for g in user.get('funcs', [])]})
        self.answer(404, {'error': 'not_found'})


if __name__ == '__main__':
    print('tianyuan stand-in on 127.0.0.1:%d with %d users' % (PORT, len(USERS)), flush=True)
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
