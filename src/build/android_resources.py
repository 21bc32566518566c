#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for.

Usage: android_resources.py <basedir> <build directory> <app package> [extra R package ...]

1. Unzips each AAR that Maven copied to <build>/aar-files/{main,all} into <build>/aars/<name>/ and puts
   its classes (classes.jar, libs/*.jar) on the class path: main-scope AARs into <build>/classes,
   test-only AARs into <build>/test-aar-classes.
2. Rewrites library resources that Android 10's aapt (aapt1) can't read.
3. Runs aapt over the app's and the libraries' resources, linked against Debian's framework-res.apk:
   R.java for the app and each library package goes to <build>/generated-sources/r, the resource table
   to <build>/android/resources.ap_.
4. Writes the test_config.properties that Robolectric reads.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unzip_aar(aar, dest):
    if os.path.isdir(dest):
        return False
    with zipfile.ZipFile(aar) as z:
        z.extractall(dest)
    return True


def extract_classes(aar_dir, classes_dir):
    jars = [os.path.join(aar_dir, "classes.jar")] + glob.glob(os.path.join(aar_dir, "libs", "*.jar"))
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for name in z.namelist():
                if name.endswith(".class") and not name.startswith("META-INF/"):
                    z.extract(name, classes_dir)


def fix_values(text):
    text = re.sub(r"<id\s+name=", '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r"\1/>", text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
    return text


def fix_resources(res_dir):
    """Rewrites aapt2-era library values into forms aapt1 accepts (once per unzipped AAR)."""
    stamp = os.path.join(res_dir, ".aapt1-fixed")
    if os.path.exists(stamp):
        return
    macros = {}
    for path in glob.glob(os.path.join(res_dir, "values*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value
    for path in glob.glob(os.path.join(res_dir, "*", "*.xml")):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        new = text
        if os.path.basename(os.path.dirname(path)).startswith("values"):
            new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", new)
            new = fix_values(new)
        else:
            new = new.replace('"@id/', '"@+id/')
        for name, value in macros.items():
            new = new.replace("@macro/" + name, value)
        if new != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(new)
    open(stamp, "w").close()


def manifest_package(aar_dir):
    path = os.path.join(aar_dir, "AndroidManifest.xml")
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        m = re.search(r'package="([^"]+)"', f.read())
    return m.group(1) if m else None


def main():
    basedir, build, app_package = sys.argv[1:4]
    packages = sys.argv[4:]
    aars = os.path.join(build, "aars")
    classes = os.path.join(build, "classes")
    test_classes = os.path.join(build, "test-aar-classes")
    for d in (aars, classes, test_classes):
        os.makedirs(d, exist_ok=True)

    main_aars = sorted(glob.glob(os.path.join(build, "aar-files", "main", "*.aar")))
    main_names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(build, "aar-files", "all", "*.aar")))
                 if os.path.basename(a) not in main_names]

    lib_res = []
    for aar in main_aars:
        dest = os.path.join(aars, os.path.basename(aar)[:-4])
        if unzip_aar(aar, dest) or not os.path.exists(os.path.join(dest, ".classes-extracted")):
            extract_classes(dest, classes)
            open(os.path.join(dest, ".classes-extracted"), "w").close()
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_resources(res)
            lib_res.append(res)
        pkg = manifest_package(dest)
        r_txt = os.path.join(dest, "R.txt")
        if pkg and pkg != app_package and os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            packages.append(pkg)
    for aar in test_aars:
        dest = os.path.join(aars, os.path.basename(aar)[:-4])
        if unzip_aar(aar, dest) or not os.path.exists(os.path.join(dest, ".classes-extracted")):
            extract_classes(dest, test_classes)
            open(os.path.join(dest, ".classes-extracted"), "w").close()

    gen = os.path.join(build, "generated-sources", "r")
    out = os.path.join(build, "android")
    if os.path.isdir(gen):
        shutil.rmtree(gen)
    os.makedirs(gen)
    os.makedirs(out, exist_ok=True)
    manifest = os.path.join(basedir, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(out, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-I", FRAMEWORK, "-J", gen, "--output-text-symbols", out, "-F", apk,
           "-S", os.path.join(basedir, "src", "main", "res")]
    for res in lib_res:
        cmd += ["-S", res]
    assets = os.path.join(basedir, "src", "main", "assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    extra = sorted(set(packages))
    if extra:
        cmd += ["--extra-packages", ":".join(extra)]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit(result.returncode)

    config_dir = os.path.join(build, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % manifest)
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_custom_package=%s\n" % app_package)


if __name__ == "__main__":
    main()
