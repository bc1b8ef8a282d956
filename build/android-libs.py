#!/usr/bin/env python3
"""Puts the Android libraries of android-libs.txt on the class path and links their resources.

Maven puts no AAR on a class path, and an AAR's classes.jar holds no R class, though androidx code
reads them at run time. So the build runs this before it compiles (argument: the local Maven
repository). It fetches the listed libraries with Maven, extracts their classes into target/classes,
links their resources with Debian's aapt into one resource apk with the app's manifest, mending what
aapt v1 rejects, compiles each library's R class with the ids of that link, and writes
com/android/tools/test_config.properties, where Robolectric finds the manifest and the apk.
"""
import glob
import hashlib
import io
import os
import re
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "target", "android")
CLASSES = os.path.join(ROOT, "target", "classes")
MANIFEST = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
CONFIG = os.path.join(CLASSES, "com", "android", "tools", "test_config.properties")


def run(*cmd):
    subprocess.run(cmd, check=True)


def fetch(libs, repo):
    deps = "".join(
        f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
        f"<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
        "</exclusion></exclusions></dependency>" for g, a, v, t in libs)
    with open(os.path.join(OUT, "pom.xml"), "w") as f:
        f.write("<project><modelVersion>4.0.0</modelVersion><groupId>libs</groupId><artifactId>libs"
                f"</artifactId><version>1</version><dependencies>{deps}</dependencies></project>")
    run("mvn", "-q", "-B", "-f", os.path.join(OUT, "pom.xml"), f"-Dmaven.repo.local={repo}",
        "org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies",
        f"-DoutputDirectory={os.path.join(OUT, 'libs')}")


def unpack(name, path):
    """Extracts a library's classes into target/classes; returns (package, R.txt) of an AAR."""
    with zipfile.ZipFile(path) as z:
        if path.endswith(".jar"):
            z.extractall(CLASSES)
            return None
        for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/.*\.jar$", n)]:
            zipfile.ZipFile(io.BytesIO(z.read(jar))).extractall(CLASSES)
        z.extractall(os.path.join(OUT, "res", name), [n for n in z.namelist() if n.startswith("res/")])
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        return package, z.read("R.txt").decode() if "R.txt" in z.namelist() else ""


def mend(res_dirs):
    """Rewrites what Debian's aapt (v1, API 29) rejects; returns a folder declaring every id."""
    known = set(re.findall(r"android:attr/(\w+)", subprocess.run(
        ["aapt", "dump", "resources", FRAMEWORK], check=True, capture_output=True, text=True).stdout))
    ids = set()
    for d in res_dirs:
        for f in glob.glob(os.path.join(d, "*", "*.xml")):
            with open(f, encoding="utf-8") as x:
                s = x.read()
            ids |= set(re.findall(r'"@\+id/(\w+)"', s))
            s = re.sub(r"<id name=", '<item type="id" name=', s)
            s = re.sub(r'<attr format="[^"]*" name="(android:\w+)"', r'<attr name="\1"', s)
            s = re.sub(r'(<attr name="android:\w+") format="[^"]*"', r"\1", s)
            s = re.sub(r'<attr name="android:(\w+)"\s*/>',
                       lambda m: m.group(0) if m.group(1) in known else "", s)
            with open(f, "w", encoding="utf-8") as x:
                x.write(s)
    values = os.path.join(OUT, "ids", "values")
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, "ids.xml"), "w") as f:
        f.write("<resources>" + "".join(f'<item type="id" name="{i}"/>' for i in sorted(ids))
                + "</resources>")
    return os.path.dirname(values)


def symbols(text):
    """Parses R.txt into plain values and styleables (name -> {attribute: id})."""
    plain, styleables, current = {}, {}, None
    for line in text.splitlines():
        kind, typ, name, value = line.split(" ", 3)
        if kind == "int[]":
            current, ids, styleables[name] = name, [int(v, 16) for v in re.findall(r"0x\w+", value)], {}
        elif typ == "styleable":
            styleables[current][name[len(current) + 1:]] = ids[int(value)]
        else:
            plain[(typ, name)] = value
    return plain, styleables


def r_class(package, own_plain, own_styleables, plain, styleables):
    """The library's R class with the names of its own R.txt and the values of the link."""
    types = {}
    for (typ, name), value in own_plain.items():
        types.setdefault(typ, []).append(f"int {name} = {plain.get((typ, name), value)};")
    for name, attrs in own_styleables.items():
        linked = sorted(styleables.get(name, attrs).items(), key=lambda a: a[1])
        fields = types.setdefault("styleable", [])
        fields.append(f"int[] {name} = {{ {', '.join(hex(i) for _, i in linked)} }};")
        fields += [f"int {name}_{attr} = {index};" for index, (attr, _) in enumerate(linked)]
    body = "".join(f"public static final class {t} {{\n" + "".join(f"public static final {f}\n" for f in fs)
                   + "}\n" for t, fs in types.items())
    path = os.path.join(OUT, "r", *package.split("."), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "w") as f:
        f.write(f"package {package};\npublic final class R {{\n{body}}}\n")
    return path


def main():
    with open(os.path.join(ROOT, "build", "android-libs.txt")) as f:
        lines = [l.split(":") for l in f.read().splitlines() if l and not l.startswith("#")]
    libs = [(p[0], p[1], p[2], p[3] if len(p) > 3 else "aar") for p in lines]
    stamp = hashlib.sha1(repr((libs, open(MANIFEST).read(), open(__file__).read())).encode()).hexdigest()
    if os.path.exists(CONFIG) and stamp in open(CONFIG).read():
        return
    os.makedirs(OUT, exist_ok=True)
    fetch(libs, sys.argv[1])
    aars = {}
    for g, a, v, t in libs:
        found = unpack(a, os.path.join(OUT, "libs", f"{a}-{v}.{t}"))
        if found:
            aars[a] = (found[0], *symbols(found[1]))
    res_dirs = [os.path.join(OUT, "res", a, "res") for a in aars
                if os.path.isdir(os.path.join(OUT, "res", a, "res"))]
    ids = mend(res_dirs)
    run("aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
        *[arg for d in res_dirs + [ids] for arg in ("-S", d)], "-F", os.path.join(OUT, "resources.apk"),
        "-J", OUT, "--output-text-symbols", OUT)
    with open(os.path.join(OUT, "R.txt")) as f:
        plain, styleables = symbols(f.read())
    for _, _, own_styleables in aars.values():
        # Framework attributes newer than aapt's (such as android:lStar) stay in the arrays.
        for name, attrs in own_styleables.items():
            if name in styleables:
                styleables[name].update({a: i for a, i in attrs.items() if 0 < i < 0x7F000000})
    sources = {r_class(*own, plain, styleables) for own in aars.values()}
    run("javac", "-nowarn", "-d", CLASSES, *sorted(sources))
    os.makedirs(os.path.dirname(CONFIG), exist_ok=True)
    with open(CONFIG, "w") as f:
        f.write(f"# {stamp}\nandroid_merged_manifest={MANIFEST}\n"
                f"android_resource_apk={os.path.join(OUT, 'resources.apk')}\n")


if __name__ == "__main__":
    main()
