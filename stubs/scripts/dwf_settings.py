"""Stand-in helper (not the product's own code): reads the program's settings for the outside-script
stand-ins assemble.py and online.py.

The programs hand these scripts no paths, so, like utils/PropPathUtil, the scripts read the common
settings file 001_platform/src/main/resources/config/application.properties (first under the current
folder, which is where the program runs, else next to this script). As with Spring Boot, an
environment variable of the key's name in upper case (dots and dashes as "_") wins, e.g. PARTPATH.
Settings given on the program's command line (--partPath=...) do not reach the scripts.
Relative paths are taken from the current folder, as the program takes them.
"""
import os

_REL = os.path.join("001_platform", "src", "main", "resources", "config", "application.properties")


def _settings_file():
    here = os.path.join(os.getcwd(), _REL)
    if os.path.isfile(here):
        return here
    return os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "..", _REL)


def _load():
    props = {}
    path = _settings_file()
    if os.path.isfile(path):
        with open(path, encoding="utf-8") as f:
            for line in f:
                line = line.strip()
                if not line or line[0] in "#!":
                    continue
                for sep in ("=", ":"):
                    if sep in line:
                        key, value = line.split(sep, 1)
                        props[key.strip()] = value.strip()
                        break
    return props


_PROPS = _load()


def get(key):
    env = key.upper().replace(".", "_").replace("-", "_")
    value = os.environ.get(env, _PROPS.get(key))
    if value is None:
        raise SystemExit("setting %s not found" % key)
    return value
