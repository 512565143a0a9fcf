"""Stand-in for the online-code build script `${scriptPath}` (not the product's own script, which
builds with node and no registry serves). service/online/CodeService runs
`python3 ${scriptPath} node <nodePath>/src/components/<id>.vue` and answers the client with what it
prints: the URL of the built page.

Here the single-file component is built without node: its <template>, <script> (the object after
`export default`) and <style> become ${codePath}/<id>.js, which defines the component with its
template and mounts it on the page's [data-online-app] element when Vue 3 is loaded (the
script names no id, so a copy works as it is), and ${codePath}/<id>.html, which
carries the style, loads Vue 3 and <id>.js (code-collect copies both and puts the new id into the
page). The printed URL is the page's file: URL. Settings come from dwf_settings.py.
"""
import json
import os
import re
import sys
from pathlib import Path

import dwf_settings

VUE_URL = "https://unpkg.com/vue@3/dist/vue.global.prod.js"


def block(source, tag):
    """The content of the first top-level <tag ...>...</tag> block, or ""."""
    m = re.search(r"<%s(\s[^>]*)?>(.*)</%s>" % (tag, tag), source, re.S) if tag == "template" else \
        re.search(r"<%s(\s[^>]*)?>(.*?)</%s>" % (tag, tag), source, re.S)
    return m.group(2).strip() if m else ""


def build(vue_file):
    source = Path(vue_file).read_text(encoding="utf-8")
    cid = Path(vue_file).stem
    template = block(source, "template")
    script = block(source, "script")
    style = block(source, "style")
    if not template and not script:
        sys.exit("%s has neither <template> nor <script>" % vue_file)
    if "export default" in script:
        script = script.replace("export default", "const component =", 1)
    else:
        script += "\nconst component = {};"
    js = ("// built from %s by stubs/scripts/online.py\n(function () {\n%s\ncomponent.template = %s;\n"
          "if (window.Vue) { window.Vue.createApp(component).mount(\"[data-online-app]\"); }\n})();\n"
          % (Path(vue_file).name, script, json.dumps(template)))
    html = ("<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>%s</title>\n"
            "<style type=\"text/css\">\n%s\n</style>\n</head>\n<body>\n<div id=\"app-%s\" data-online-app></div>\n"
            "<script src=\"%s\"></script>\n<script src=\"%s.js\"></script>\n</body>\n</html>\n"
            % (cid, style, cid, VUE_URL, cid))
    code = Path(dwf_settings.get("codePath"))
    code.mkdir(parents=True, exist_ok=True)
    (code / (cid + ".js")).write_text(js, encoding="utf-8")
    page = code / (cid + ".html")
    page.write_text(html, encoding="utf-8")
    return page.resolve().as_uri()


def main(argv):
    if len(argv) != 2 or argv[0] != "node":
        sys.exit("usage: online.py node <file.vue>")
    print(build(argv[1]))


if __name__ == "__main__":
    main(sys.argv[1:])
