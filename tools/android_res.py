#!/usr/bin/env python3
"""Resource step of the Maven Android build (run by exec-maven-plugin in generate-sources).

 1. unpack every *.aar under --aar-files into --work/aar/<name>/
 2. copy each AAR's classes.jar (+ libs/*.jar) contents into --classes (target/classes),
    so kotlinc, javac and surefire all see them (Maven puts no AAR on a class path)
 3. make the AAR res/ digestible for Debian's aapt v1 (see sanitize())
 4. aapt package: app res + all AAR res as overlays -> R.java for the app package and
    every library package that has resources, and the binary resources file res.ap_
usage: android_res.py --aar-files D --manifest F --res D --work D --classes D --gen D
"""
import argparse, glob, os, re, shutil, subprocess, sys, time, zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MAX_API = 29  # what that framework-res.apk (Debian android-framework-res 10) knows


def pkg_of(manifest):
    return re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)


def unpack(aar_files, work):
    out = []
    for f in sorted(glob.glob(os.path.join(aar_files, "*.aar"))):
        name = os.path.basename(f)[:-4]
        d = os.path.join(work, "aar", name)
        stamp = os.path.join(d, ".stamp")
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(f)):
            shutil.rmtree(d, ignore_errors=True)
            zipfile.ZipFile(f).extractall(d)
            sanitize(d)
            open(stamp, "w").close()
        out.append(d)
    return out


ANDROID_ATTR_WITH_FORMAT = re.compile(r'(<attr\b[^>]*?name="android:[^"]+"[^>]*?)\s+format="[^"]*"')
ANDROID_ATTR_WITH_FORMAT2 = re.compile(r'(<attr\b[^>]*?)\s+format="[^"]*"([^>]*?name="android:[^"]+")')


LSTAR = re.compile(r'<attr\s+name="android:lStar"\s*/>')
ID_TAG = re.compile(r'<id\s+name="([^"]+)"\s*/>')
MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)
PERCENT_DIMEN = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>')


def sanitize(d):
    """aapt v1 rejects what aapt2 accepts; rewrite the AAR's res/ in place:
    - an android: attr re-declared with a format in a declare-styleable ("already been defined")
    - <id name=x/> (aapt2 shorthand)           -> <item type="id" name=x/>
    - <macro name=m>V</macro> + @macro/m (aapt2) -> V inlined, macro dropped
    - <attr name="android:lStar"/> in ColorStateListItem (core >= 1.7): dropped; the R field
      ColorStateListItem_android_lStar is aliased to ColorStateListItem_lStar in write_r()
    - <dimen>30%</dimen> ("Fraction types not allowed") -> <item type="dimen" format="fraction">
    """
    for q in glob.glob(os.path.join(d, "res", "*-v[0-9]*")):
        m = re.search(r"-v(\d+)$", q)
        if m and int(m.group(1)) > MAX_API:
            shutil.rmtree(q)  # e.g. color-v31 uses android:lStar, @android:color/system_*
    vals = glob.glob(os.path.join(d, "res", "values*", "*.xml"))
    macros = {}
    for v in vals:
        for m in MACRO.finditer(open(v, encoding="utf-8").read()):
            macros[m.group(1)] = m.group(2).strip()
    for v in vals:
        s = open(v, encoding="utf-8").read()
        t = ANDROID_ATTR_WITH_FORMAT.sub(r"\1", s)
        t = ANDROID_ATTR_WITH_FORMAT2.sub(r"\1\2", t)
        t = LSTAR.sub("", t)
        t = ID_TAG.sub(r'<item type="id" name="\1"/>', t)
        t = MACRO.sub("", t)
        t = PERCENT_DIMEN.sub(r'<item type="dimen" format="fraction" name="\1">\2</item>', t)
        if t != s:
            open(v, "w", encoding="utf-8").write(t)
    if macros:
        pat = re.compile(r"@macro/([A-Za-z0-9_.]+)")
        for f in glob.glob(os.path.join(d, "res", "*", "*.xml")):
            s = open(f, encoding="utf-8").read()
            if "@macro/" in s:
                open(f, "w", encoding="utf-8").write(pat.sub(lambda m: macros[m.group(1)], s))


ID_RE = re.compile(r'@\+id/([A-Za-z0-9_.]+)')


def ids_overlay(res_dirs, work):
    """aapt v1 fails on a forward @id/x reference inside one layout (aapt2 does not):
    declare every @+id/ seen in any res dir up front."""
    ids = set()
    for r in res_dirs:
        for f in glob.glob(os.path.join(r, "*", "*.xml")):
            if os.path.basename(os.path.dirname(f)).startswith("values"):
                continue
            ids.update(ID_RE.findall(open(f, encoding="utf-8", errors="replace").read()))
    d = os.path.join(work, "ids-res", "values")
    os.makedirs(d, exist_ok=True)
    body = "".join(f'  <item type="id" name="{i}"/>\n' for i in sorted(ids))
    p = os.path.join(d, "ids.xml")
    new = f'<?xml version="1.0" encoding="utf-8"?>\n<resources>\n{body}</resources>\n'
    if not os.path.exists(p) or open(p).read() != new:
        open(p, "w").write(new)
    return os.path.dirname(d)


CLASS_RE = re.compile(r"public static final class (\w+) \{(.*?)\n    \}", re.S)
FIELD_RE = re.compile(r"public static final (int(?:\[\])?) (\w+)\s*=\s*([^;]*);", re.S)
ALIASES = [("_android_lStar", "_lStar")]


def write_r(aapt_r, app_pkg, libs, gen):
    """Write a comment-free app R.java and, for every library package, an R.java holding only
    the names in that library's R.txt (as AGP does), with the app's final ids."""
    src = re.sub(r"/\*.*?\*/", "", open(aapt_r, encoding="utf-8").read(), flags=re.S)
    table = {}
    for cls, body in CLASS_RE.findall(src):
        for typ, name, val in FIELD_RE.findall(body):
            table[(cls, name)] = (typ, " ".join(val.split()))

    def emit(pkg, keys):
        by = {}
        for k in keys:
            by.setdefault(k[0], []).append(k)
        out = [f"package {pkg};\n\npublic final class R {{\n"]
        for cls in sorted(by):
            out.append(f"  public static final class {cls} {{\n")
            for c, n, src_name in by[cls]:
                typ, val = table[(c, src_name)]
                out.append(f"    public static final {typ} {n} = {val};\n")
            out.append("  }\n")
        out.append("}\n")
        d = os.path.join(gen, *pkg.split("."))
        os.makedirs(d, exist_ok=True)
        open(os.path.join(d, "R.java"), "w", encoding="utf-8").write("".join(out))

    emit(app_pkg, [(c, n, n) for (c, n) in table])
    missing = []
    for pkg, rtxt in libs:
        keys, seen = [], set()
        for line in open(rtxt, encoding="utf-8"):
            parts = line.split()
            if len(parts) < 3:
                continue
            cls, name = parts[1], parts[2]
            src_name = name
            if (cls, name) not in table:
                for a, b in ALIASES:
                    if name.endswith(a) and (cls, name[: -len(a)] + b) in table:
                        src_name = name[: -len(a)] + b
                if (cls, src_name) not in table:
                    missing.append(f"{pkg}.R.{cls}.{name}")
                    continue
            if (cls, name) not in seen:
                seen.add((cls, name))
                keys.append((cls, name, src_name))
        emit(pkg, keys)
    if missing:
        sys.stderr.write("android_res: WARNING %d R.txt names have no resource: %s\n" % (len(missing), missing[:20]))


def copy_classes(aars, classes):
    os.makedirs(classes, exist_ok=True)
    stamp = os.path.join(classes, ".aar-classes-stamp")
    have = open(stamp).read().split() if os.path.exists(stamp) else []
    names = ["v2"] + [os.path.basename(a) for a in aars]
    if have == names:
        return
    for a in aars:
        jars = [os.path.join(a, "classes.jar")] + glob.glob(os.path.join(a, "libs", "*.jar"))
        for j in jars:
            if os.path.exists(j):
                with zipfile.ZipFile(j) as z:
                    for m in z.namelist():
                        # .kotlin_module files: kotlinc finds top-level functions (viewModelScope)
                        # in a class directory only through them
                        if (m.endswith(".class") and not m.startswith("META-INF/")) or \
                                m.endswith(".kotlin_module"):
                            z.extract(m, classes)
    open(stamp, "w").write("\n".join(names))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--aar-files", required=True)
    ap.add_argument("--manifest", required=True)
    ap.add_argument("--res", required=True)
    ap.add_argument("--work", required=True)
    ap.add_argument("--classes", required=True)
    ap.add_argument("--gen", required=True)
    ap.add_argument("--test-aar-files", help="AARs of test scope; those not in --aar-files only "
                    "get their classes copied to --test-classes (no resources)")
    ap.add_argument("--test-classes")
    a = ap.parse_args()
    t0 = time.time()
    aars = unpack(a.aar_files, a.work)
    copy_classes(aars, a.classes)
    if a.test_aar_files:
        main_names = {os.path.basename(f) for f in glob.glob(os.path.join(a.aar_files, "*.aar"))}
        test_only = [f for f in glob.glob(os.path.join(a.test_aar_files, "*.aar"))
                     if os.path.basename(f) not in main_names]
        tdirs = []
        for f in sorted(test_only):
            d = os.path.join(a.work, "test-aar", os.path.basename(f)[:-4])
            if not os.path.isdir(d):
                zipfile.ZipFile(f).extractall(d)
            tdirs.append(d)
        copy_classes(tdirs, a.test_classes)
    lib_res = [os.path.join(x, "res") for x in aars if os.path.isdir(os.path.join(x, "res"))]
    res_dirs = ([a.res] if os.path.isdir(a.res) else []) + lib_res
    ids = ids_overlay(res_dirs, a.work)
    app_pkg = pkg_of(a.manifest)
    os.makedirs(a.work, exist_ok=True)
    manifest = os.path.join(a.work, "AndroidManifest.xml")  # ${packageName} filled in, as Gradle does
    open(manifest, "w", encoding="utf-8").write(
        open(a.manifest, encoding="utf-8").read().replace("${packageName}", app_pkg))
    libs, pk = [], set()
    for x in aars:
        rtxt = os.path.join(x, "R.txt")
        if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
            p = pkg_of(os.path.join(x, "AndroidManifest.xml"))
            if p != app_pkg and p not in pk:
                pk.add(p)
                libs.append((p, rtxt))
    tmp = os.path.join(a.work, "aapt-gen")
    shutil.rmtree(tmp, ignore_errors=True)
    os.makedirs(tmp)
    apk = os.path.join(a.work, "res.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", manifest, "-I", FRAMEWORK, "-J", tmp, "-F", apk]
    for r in res_dirs + [ids]:
        cmd += ["-S", r]
    open(os.path.join(a.work, "aapt-command.txt"), "w").write(" ".join(cmd) + "\n")
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stdout + r.stderr)
        sys.exit(r.returncode)
    shutil.rmtree(a.gen, ignore_errors=True)
    write_r(os.path.join(tmp, *app_pkg.split("."), "R.java"), app_pkg, libs, a.gen)
    extra = libs
    print(f"android_res: {len(aars)} AARs, {len(extra) + 1} R packages, {apk} in {time.time() - t0:.1f}s")


if __name__ == "__main__":
    main()
