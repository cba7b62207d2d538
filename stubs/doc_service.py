#!/usr/bin/env python3
"""Stand-in for the hosted document service, which can't be had here.

Serves POST on the 2011 and 2013 document batch paths on 127.0.0.1, on the port given as its
argument. It reads a JSON or XML batch (by Content-Type), keeps the documents in memory and
answers with the counts of the adds and deletes it applied, or 400 with the fault it found.
"""
import json
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATHS = ("/2011-02-01/documents/batch", "/2013-01-01/documents/batch")
documents = {}


class BatchError(Exception):
    pass


def json_operations(body):
    batch = json.loads(body)
    if not isinstance(batch, list):
        raise BatchError("a JSON batch must be an array of operations")
    operations = []
    for n, op in enumerate(batch, 1):
        if not isinstance(op, dict) or op.get("type") not in ("add", "delete"):
            raise BatchError("operation %d: type must be add or delete" % n)
        if not isinstance(op.get("id"), str) or not op["id"]:
            raise BatchError("operation %d: missing id" % n)
        if op["type"] == "add" and not isinstance(op.get("fields"), dict):
            raise BatchError("operation %d: add without fields" % n)
        operations.append((op["type"], op["id"], op.get("fields")))
    return operations


def xml_operations(body):
    batch = ET.fromstring(body)
    if batch.tag != "batch":
        raise BatchError("an XML batch must have a batch root element")
    operations = []
    for n, op in enumerate(batch, 1):
        if op.tag not in ("add", "delete"):
            raise BatchError("operation %d: element must be add or delete" % n)
        if not op.get("id"):
            raise BatchError("operation %d: missing id" % n)
        fields = {f.get("name"): f.text or "" for f in op if f.tag == "field" and f.get("name")}
        operations.append((op.tag, op.get("id"), fields))
    return operations


def apply(operations):
    adds = deletes = 0
    for kind, doc_id, fields in operations:
        if kind == "add":
            documents[doc_id] = fields
            adds += 1
        else:
            documents.pop(doc_id, None)
            deletes += 1
    return adds, deletes


def reply(fmt, status, adds, deletes, error=None):
    if fmt == "xml":
        root = ET.Element("response", status=status, adds=str(adds), deletes=str(deletes))
        if error:
            ET.SubElement(ET.SubElement(root, "errors"), "error").text = error
        return ET.tostring(root)
    answer = {"status": status, "adds": adds, "deletes": deletes}
    if error:
        answer["errors"] = [{"message": error}]
    return json.dumps(answer).encode()


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path.split("?")[0] not in PATHS:
            return self.answer(404, "json", reply("json", "error", 0, 0, "no such path: " + self.path))
        ctype = self.headers.get("Content-Type", "")
        fmt = "xml" if "xml" in ctype else "json"
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            if "json" not in ctype and "xml" not in ctype:
                raise BatchError("Content-Type must be application/json or application/xml")
            operations = xml_operations(body) if fmt == "xml" else json_operations(body)
            adds, deletes = apply(operations)
            self.answer(200, fmt, reply(fmt, "success", adds, deletes))
        except (BatchError, ValueError, ET.ParseError) as e:
            self.answer(400, fmt, reply(fmt, "error", 0, 0, "malformed batch: %s" % e))

    def answer(self, code, fmt, data):
        self.send_response(code)
        self.send_header("Content-Type", "application/" + fmt)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("document service stand-in on 127.0.0.1:%s" % sys.argv[1], flush=True)
    server.serve_forever()
