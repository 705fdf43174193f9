#!/usr/bin/env python3
"""Android steps of the Maven build (run by exec-maven-plugin in generate-sources).

1. Each AAR listed in target/aar-paths.txt is unpacked once into target/aar/<name>/; its classes.jar
   (and libs/*.jar) are expanded into target/classes, or target/test-classes for the test-only AARs
   (Robolectric's androidx.test:monitor), so that Kotlin, javac and Robolectric find them without a class-path entry.
2. The libraries' res/ folders are copied to target/aar-res/<name>/ and rewritten for aapt v1 (Debian's
   aapt reads what aapt2 accepts only after these edits; see the README).
3. aapt links src/main/res with them against Debian's framework-res.apk into target/aapt/resources.ap_
   and writes one R.java per library package into target/build-src. The app's own R.java is the checked-in
   one (ids pinned by res/values/public.xml), so the generated com/zalrevan/app/R.java is dropped.
4. src/main/java is copied to target/build-src, less the files listed in build/not-yet-built.txt.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
AAR_DIR = os.path.join(TARGET, "aar")
AAR_RES = os.path.join(TARGET, "aar-res")
BUILD_SRC = os.path.join(TARGET, "build-src")
AAPT_OUT = os.path.join(TARGET, "aapt")
APP_PACKAGE = "com.zalrevan.app"
FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk"
# android:lStar (API 31) is unknown to the API 29 framework aapt links against; a local attr stands in
# for it while linking, and the generated styleables get the real framework id back (0x01010647).
LSTAR_ID = 0x01010647
LSTAR_PLACEHOLDER = "zalrevanLStarPlaceholder"


def aar_paths(listing):
    with open(os.path.join(TARGET, listing)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p.endswith(".aar")]


def unpack_aar(path, test_only):
    name = os.path.basename(path)[:-4]
    dest = os.path.join(AAR_DIR, name)
    stamp = os.path.join(dest, ".unpacked")
    if not os.path.exists(stamp):
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(dest)
        open(stamp, "w").close()
    out = os.path.join(TARGET, "test-classes" if test_only else "classes")
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if (entry.endswith(".class") and not entry.startswith("META-INF/")) or entry.endswith(".kotlin_module"):
                        z.extract(entry, out)
    return name, dest


def manifest_package(aar_dir):
    with open(os.path.join(aar_dir, "AndroidManifest.xml"), encoding="utf-8") as f:
        return re.search(r'package="([^"]+)"', f.read()).group(1)


QUALIFIER_API = re.compile(r"-v(\d+)$")


def rewrite_library_res(name, aar_dir, macros):
    src = os.path.join(aar_dir, "res")
    dest = os.path.join(AAR_RES, name)
    shutil.rmtree(dest, ignore_errors=True)
    if not os.path.isdir(src):
        return None
    for folder in sorted(os.listdir(src)):
        api = QUALIFIER_API.search(folder)
        if api and int(api.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dest, folder), exist_ok=True)
        values = folder.startswith("values")
        for file in os.listdir(os.path.join(src, folder)):
            path = os.path.join(src, folder, file)
            target = os.path.join(dest, folder, file)
            if not file.endswith(".xml"):
                shutil.copyfile(path, target)
                continue
            with open(path, encoding="utf-8") as f:
                text = f.read()
            text = apply_macros(text, macros)
            if values:
                text = rewrite_values(text)
            else:
                text = re.sub(r"@id/", "@+id/", text)
            text = text.replace("android:lStar", LSTAR_PLACEHOLDER)
            with open(target, "w", encoding="utf-8") as f:
                f.write(text)
    return dest


MACRO = re.compile(r'<macro\s+name="([^"]+)"\s*>(.*?)</macro>', re.S)


def collect_macros(dirs):
    macros = {}
    for aar_dir in dirs:
        res = os.path.join(aar_dir, "res")
        if not os.path.isdir(res):
            continue
        for folder in os.listdir(res):
            if not folder.startswith("values"):
                continue
            for file in os.listdir(os.path.join(res, folder)):
                if file.endswith(".xml"):
                    with open(os.path.join(res, folder, file), encoding="utf-8") as f:
                        for m in MACRO.finditer(f.read()):
                            macros[m.group(1)] = m.group(2).strip()
    for _ in range(5):  # macros may name macros
        for key, value in macros.items():
            macros[key] = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), value)
    return macros


def apply_macros(text, macros):
    text = MACRO.sub("", text)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), text)


STYLEABLE = re.compile(r"(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)", re.S)
ATTR_IN_STYLEABLE = re.compile(r"<attr\b[^>]*?name=\"([^\"]+)\"[^>]*?(/>|>.*?</attr>)", re.S)


def rewrite_values(text):
    text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<dimen name="[^"]+">)\s*\d+(\.\d+)?%\s*(</dimen>)', r"\g<1>0dp\3", text)

    def fix_styleable(m):
        seen = set()

        def fix_attr(a):
            attr_name = a.group(1)
            if attr_name in seen:
                return ""
            seen.add(attr_name)
            if attr_name.startswith("android:"):
                return re.sub(r'\sformat="[^"]*"', "", a.group(0))
            return a.group(0)

        return m.group(1) + ATTR_IN_STYLEABLE.sub(fix_attr, m.group(2)) + m.group(3)

    return STYLEABLE.sub(fix_styleable, text)


def copy_sources():
    listed = set()
    excluded = os.path.join(ROOT, "build", "not-yet-built.txt")
    if os.path.exists(excluded):
        with open(excluded) as f:
            listed = {l.strip() for l in f if l.strip() and not l.startswith("#")}
    src = os.path.join(ROOT, "src", "main", "java")
    for dirpath, _, files in os.walk(src):
        for file in files:
            path = os.path.join(dirpath, file)
            rel = os.path.relpath(path, ROOT)
            if rel in listed:
                continue
            target = os.path.join(BUILD_SRC, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copyfile(path, target)


def fix_lstar(java):
    """Puts the framework id of android:lStar back into each styleable that names the placeholder."""
    with open(java, encoding="utf-8") as f:
        text = f.read()
    m = re.search(r"public static (?:final )?int\s+" + LSTAR_PLACEHOLDER + r"\s*=\s*(0x[0-9a-f]+);", text)
    if not m:
        return
    placeholder = m.group(1)
    arrays = re.finditer(r"public static (?:final )?int\[\] (\w+) = \{([^}]*)\};", text)
    for arr in list(arrays):
        ids = [i.strip() for i in arr.group(2).split(",") if i.strip()]
        if placeholder not in ids:
            continue
        name = arr.group(1)
        old = [int(i, 16) for i in ids]
        new = sorted(LSTAR_ID if i == int(placeholder, 16) else i for i in old)
        body = ", ".join("0x%08x" % i for i in new)
        text = text.replace(arr.group(0), arr.group(0).replace(arr.group(2), body))
        for index, value in enumerate(old):
            value = LSTAR_ID if value == int(placeholder, 16) else value
            field = re.compile(r"(public static (?:final )?int " + name + r"_(\w+)\s*=\s*)" + str(index) + ";")
            # renumber the fields in a second pass so that old and new indexes do not collide
            text = field.sub(lambda f: f.group(1) + "@@%d;" % new.index(value), text, count=1)
        text = text.replace(name + "_" + LSTAR_PLACEHOLDER, name + "_android_lStar")
    text = re.sub(r"@@(\d+);", r"\1;", text)
    with open(java, "w", encoding="utf-8") as f:
        f.write(text)


def merged_manifest():
    """The manifest as Gradle merges it: package is the application id (BuildConfig.APPLICATION_ID,
    com.zalrevan.tv) while classes, R and BuildConfig stay in com.zalrevan.app, so relative class names
    are written out in full and ${applicationId} is filled in. Robolectric reads it (test_config)."""
    with open(os.path.join(ROOT, "src", "main", "java", *APP_PACKAGE.split("."), "BuildConfig.java"), encoding="utf-8") as f:
        app_id = re.search(r'APPLICATION_ID = "([^"]+)"', f.read()).group(1)
    with open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), encoding="utf-8") as f:
        text = f.read().replace('package="%s"' % APP_PACKAGE, 'package="%s"' % app_id)
    text = text.replace('android:name=".', 'android:name="%s.' % APP_PACKAGE).replace("${applicationId}", app_id)
    os.makedirs(AAPT_OUT, exist_ok=True)
    path = os.path.join(AAPT_OUT, "AndroidManifest.xml")
    with open(path, "w", encoding="utf-8") as f:
        f.write(text)
    return path


def run_aapt(lib_res, packages):
    gen = os.path.join(AAPT_OUT, "gen")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = merged_manifest()
    placeholder_res = os.path.join(AAPT_OUT, "placeholder-res", "values")
    os.makedirs(placeholder_res, exist_ok=True)
    with open(os.path.join(placeholder_res, "attrs.xml"), "w") as f:
        f.write('<resources><attr name="%s" format="float"/></resources>\n' % LSTAR_PLACEHOLDER)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK_RES, "-S", os.path.join(ROOT, "src", "main", "res")]
    assets = os.path.join(ROOT, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    for res in lib_res:
        cmd += ["-S", res]
    cmd += ["-S", os.path.dirname(placeholder_res)]
    cmd += ["--custom-package", APP_PACKAGE, "--extra-packages", ":".join(packages), "-J", gen, "-F", os.path.join(AAPT_OUT, "resources.ap_")]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit("aapt failed")
    for dirpath, _, files in os.walk(gen):
        for file in files:
            path = os.path.join(dirpath, file)
            rel = os.path.relpath(path, gen)
            if rel == os.path.join(*APP_PACKAGE.split("."), "R.java"):
                continue
            fix_lstar(path)
            target = os.path.join(BUILD_SRC, rel)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            shutil.copyfile(path, target)


def main():
    shutil.rmtree(BUILD_SRC, ignore_errors=True)
    main_paths = aar_paths("aar-main-paths.txt")
    main_aars = [unpack_aar(p, False) for p in main_paths]
    for path in aar_paths("aar-paths.txt"):
        if path not in main_paths:
            unpack_aar(path, True)
    macros = collect_macros([d for _, d in main_aars])
    lib_res, packages = [], []
    for name, aar_dir in main_aars:
        res = rewrite_library_res(name, aar_dir, macros)
        if res and os.listdir(res):
            lib_res.append(res)
            packages.append(manifest_package(aar_dir))
    copy_sources()
    run_aapt(lib_res, sorted(set(packages)))


if __name__ == "__main__":
    main()
