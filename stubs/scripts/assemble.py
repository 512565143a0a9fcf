"""Stand-in for the part/SDK assembly script `${addinPath}/assemble.py` (not the product's own
script, which no registry serves). service/part/PartService and the model package release call it as
`python3 ${addinPath}/assemble.py <sub-command> ...` and read back what it leaves on disk:

  ${partPath}/assemble-all.yaml   the assembly status: version, status, sdkStatus, the times and
                                  Parts: {name: {package, cname, note, status, lastModifyTime,
                                  part-web: {module: {}}, part-svc: {module: {}}}}
                                  (written as JSON, which YAML readers take as it is)
  ${partPath}/<part>/assemble-part.yaml   one part's name, package, cname and note
  ${assembleLogPath}/<type>.log   the log of the last run of each kind (AssemblyLogType names)
  the zip asked for by `zip`

Status numbers, as PartService reads them: 9 running, -1 failed, 0 not compiled, 2 compiled,
3 compiled and assembled. There is no SDK build here: "compiling" a part copies its part-web and
part-svc modules to ${deployPath}/parts/<part>, "assembling" marks them live, "uninstalling"
removes them again.

Sub-commands:
  initAssembleAll <init|update|uploadSdk> [covered parts a/b]   rescan ${partPath} (or note a new SDK)
  updateAssemblePart <part> <package or ""> <cname> <note>
  removeAssembleAll <part>
  sprAssemble <a/b> | relAssemble <a/b>   compile the parts (rel: and assemble them)
  assembleOnly | uninstallOnly
  sdkAssemble                              move ${sdkPath}/_latestSdk in place
  zip <params.json> <out.zip>              zip the parts named in params {"parts": [{"name", "part-web"?, "part-svc"?}]}
Settings come from dwf_settings.py.
"""
import json
import os
import shutil
import sys
import time
import zipfile

import dwf_settings

PART_PATH = dwf_settings.get("partPath")
SDK_PATH = dwf_settings.get("sdkPath")
DEPLOY_PATH = dwf_settings.get("deployPath")
LOG_PATH = dwf_settings.get("assembleLogPath")
ALL_FILE = os.path.join(PART_PATH, "assemble-all.yaml")
MODULE_KINDS = ("part-web", "part-svc")


def now():
    return time.strftime("%Y/%m/%d %H:%M:%S")


def read_json(path, default):
    if not os.path.isfile(path):
        return default
    with open(path, encoding="utf-8") as f:
        text = "".join(line for line in f if not line.lstrip().startswith("#"))
    return json.loads(text) if text.strip() else default


def write_json(path, data, comment):
    os.makedirs(os.path.dirname(os.path.abspath(path)), exist_ok=True)
    tmp = path + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        f.write("# " + comment + "\n")
        json.dump(data, f, ensure_ascii=False, indent=2)
        f.write("\n")
    os.replace(tmp, path)


def load_all():
    state = read_json(ALL_FILE, None)
    if state is None:
        state = {"version": "", "status": 0, "sdkStatus": 0, "lastAssembleTime": "", "lastCompileTime": "",
                 "lastModifyTime": now(), "sdkLastModifyTime": "", "sdkLastAssembleTime": "", "Parts": {}}
    state.setdefault("Parts", {})
    return state


def save_all(state):
    write_json(ALL_FILE, state, "assembly status, written by stubs/scripts/assemble.py")


class Log:
    def __init__(self, *names, mode="w"):
        os.makedirs(LOG_PATH, exist_ok=True)
        self.files = [open(os.path.join(LOG_PATH, n + ".log"), mode, encoding="utf-8") for n in names]

    def __call__(self, text):
        for f in self.files:
            f.write("[%s] %s\n" % (now(), text))
            f.flush()

    def close(self):
        for f in self.files:
            f.close()


def part_dirs():
    if not os.path.isdir(PART_PATH):
        return []
    return sorted(n for n in os.listdir(PART_PATH)
                  if n != "zipfiles" and os.path.isdir(os.path.join(PART_PATH, n)))


def modules(part):
    res = {}
    for kind in MODULE_KINDS:
        d = os.path.join(PART_PATH, part, kind)
        if os.path.isdir(d):
            res[kind] = {m: {} for m in sorted(os.listdir(d)) if os.path.isdir(os.path.join(d, m))}
    return res


def part_file(part):
    return os.path.join(PART_PATH, part, "assemble-part.yaml")


def save_part(part, entry):
    info = {k: entry.get(k, "") for k in ("package", "cname", "note")}
    info["name"] = part
    write_json(part_file(part), info, "part %s, written by stubs/scripts/assemble.py" % part)


def init_assemble_all(mode, covered):
    state = load_all()
    if mode == "uploadSdk":
        state["sdkStatus"] = 1
        state["sdkLastModifyTime"] = now()
        save_all(state)
        return
    parts = state["Parts"]
    present = part_dirs()
    changed = False
    for name in list(parts):
        if name not in present:
            del parts[name]
            changed = True
    for name in present:
        entry = parts.get(name)
        if entry is None or name in covered:
            own = read_json(part_file(name), {})
            entry = {"package": own.get("package", ""), "cname": own.get("cname", ""), "note": own.get("note", "")}
            entry["status"] = 0
            entry["lastModifyTime"] = float(int(time.time() * 1000))
            parts[name] = entry
            changed = True
        for kind in MODULE_KINDS:
            entry.pop(kind, None)
        entry.update(modules(name))
        if not os.path.isfile(part_file(name)):
            save_part(name, entry)
    if changed:
        state["status"] = 0
        state["lastModifyTime"] = now()
    save_all(state)


def update_assemble_part(name, package, cname, note):
    state = load_all()
    entry = state["Parts"].get(name)
    if entry is None:
        sys.exit("part %s is not in %s" % (name, ALL_FILE))
    if package:
        entry["package"] = package
    entry["cname"] = cname
    entry["note"] = note
    save_part(name, entry)
    save_all(state)


def remove_assemble_all(name):
    state = load_all()
    if state["Parts"].pop(name, None) is not None:
        state["status"] = 0
        state["lastModifyTime"] = now()
    shutil.rmtree(os.path.join(DEPLOY_PATH, "parts", name), ignore_errors=True)
    save_all(state)


def compile_parts(names, assemble):
    state = load_all()
    log = Log("codeAssembly", "pluginCompile")
    state["status"] = 9
    save_all(state)
    try:
        for name in names:
            entry = state["Parts"].get(name)
            if entry is None or not os.path.isdir(os.path.join(PART_PATH, name)):
                raise RuntimeError("part %s does not exist" % name)
            target = os.path.join(DEPLOY_PATH, "parts", name)
            shutil.rmtree(target, ignore_errors=True)
            os.makedirs(target)
            for kind in MODULE_KINDS:
                src = os.path.join(PART_PATH, name, kind)
                if os.path.isdir(src):
                    shutil.copytree(src, os.path.join(target, kind))
                    for root, _, files in os.walk(os.path.join(target, kind)):
                        for f in files:
                            log("compiled %s" % os.path.relpath(os.path.join(root, f), DEPLOY_PATH))
            entry["status"] = 2
            log("part %s compiled" % name)
        state["status"] = 2
        state["lastCompileTime"] = now()
        save_all(state)
    except Exception as e:
        log("compile failed: %s" % e)
        state["status"] = -1
        save_all(state)
        log.close()
        sys.exit(1)
    log.close()
    if assemble:
        assemble_only("a")


def assemble_only(mode="w"):
    state = load_all()
    log = Log("codeAssembly", "pluginAssemble", mode=mode)
    if state.get("status") != 2:
        log("nothing compiled to assemble (status %s)" % state.get("status"))
        log.close()
        sys.exit(1)
    for name, entry in state["Parts"].items():
        if entry.get("status") == 2:
            entry["status"] = 3
            log("part %s assembled from %s" % (name, os.path.join(DEPLOY_PATH, "parts", name)))
    state["status"] = 3
    state["lastAssembleTime"] = now()
    save_all(state)
    log.close()


def uninstall_only():
    state = load_all()
    log = Log("codeAssembly", "pluginUninstall")
    shutil.rmtree(os.path.join(DEPLOY_PATH, "parts"), ignore_errors=True)
    for name, entry in state["Parts"].items():
        if entry.get("status", 0) > 0:
            log("part %s uninstalled" % name)
        entry["status"] = 0
    state["status"] = 0
    state["lastModifyTime"] = now()
    save_all(state)
    log.close()


def sdk_assemble():
    state = load_all()
    log = Log("sdkAssemble")
    latest = os.path.join(SDK_PATH, "_latestSdk")
    state["sdkStatus"] = 9
    save_all(state)
    try:
        src = os.path.join(latest, "sdk")
        for name in os.listdir(src):
            target = os.path.join(SDK_PATH, name)
            shutil.rmtree(target, ignore_errors=True)
            shutil.copytree(os.path.join(src, name), target)
            log("sdk folder %s in place" % name)
        os.makedirs(os.path.join(SDK_PATH, "zipfile"), exist_ok=True)
        shutil.copyfile(os.path.join(latest, "zipfile", "sdk.zip"), os.path.join(SDK_PATH, "zipfile", "sdk.zip"))
        shutil.rmtree(latest)
        version = os.path.join(SDK_PATH, "DWF3.0", "scripts", "version")
        if os.path.isfile(version):
            with open(version, encoding="utf-8") as f:
                state["version"] = f.read().strip()
        state["sdkStatus"] = 0
        state["sdkLastAssembleTime"] = now()
        log("sdk %s upgraded" % state.get("version", ""))
    except Exception as e:
        log("sdk upgrade failed: %s" % e)
        state["sdkStatus"] = -1
        save_all(state)
        log.close()
        sys.exit(1)
    save_all(state)
    log.close()


def zip_parts(params_file, out_zip):
    with open(params_file, encoding="utf-8") as f:
        params = json.load(f)
    os.makedirs(os.path.dirname(os.path.abspath(out_zip)), exist_ok=True)
    with zipfile.ZipFile(out_zip, "w", zipfile.ZIP_DEFLATED) as z:
        for part in params.get("parts", []):
            name = part["name"]
            base = os.path.join(PART_PATH, name)
            picked = {kind: part[kind] for kind in MODULE_KINDS if kind in part}
            for root, dirs, files in os.walk(base):
                rel = os.path.relpath(root, base).split(os.sep)
                if picked and rel[0] in MODULE_KINDS and len(rel) > 1 and rel[1] not in picked.get(rel[0], []):
                    continue
                if picked and rel[0] in MODULE_KINDS and rel[0] not in picked:
                    continue
                for f in files:
                    path = os.path.join(root, f)
                    z.write(path, os.path.join(name, os.path.relpath(path, base)))


def main(argv):
    if not argv:
        sys.exit(__doc__)
    cmd, args = argv[0], argv[1:]
    if cmd == "initAssembleAll":
        covered = set(a for a in (args[1] if len(args) > 1 else "").split("/") if a)
        init_assemble_all(args[0] if args else "init", covered)
    elif cmd == "updateAssemblePart":
        args += [""] * (4 - len(args))
        update_assemble_part(*args[:4])
    elif cmd == "removeAssembleAll":
        remove_assemble_all(args[0])
    elif cmd in ("sprAssemble", "relAssemble"):
        compile_parts([a for a in args[0].split("/") if a], cmd == "relAssemble")
    elif cmd == "assembleOnly":
        assemble_only()
    elif cmd == "uninstallOnly":
        uninstall_only()
    elif cmd == "sdkAssemble":
        sdk_assemble()
    elif cmd == "zip":
        zip_parts(args[0], args[1])
    else:
        sys.exit("unknown sub-command " + cmd)


if __name__ == "__main__":
    main(sys.argv[1:])
