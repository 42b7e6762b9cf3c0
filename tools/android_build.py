#!/usr/bin/env python3
"""Prepares the Android side of the Maven build.

1. Puts the classes.jar of every AAR in AAR_DIR into CLASSES_DIR (Maven puts no AAR on a class path).
2. Links the SDK's resources with those of the AARs using Debian's aapt2, against Debian's
   framework-res.apk: R.java for io.fenteno and for each AAR package goes to GEN_DIR, the resource
   package that Robolectric loads to APK.

Debian's framework-res predates API 31, so androidx.core's reference to android:lStar (an API 31
attribute) is dropped before linking.

Usage: android_build.py AAR_DIR CLASSES_DIR WORK_DIR MANIFEST RES_DIR FRAMEWORK_APK GEN_DIR APK
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

aar_dir, classes_dir, work_dir, manifest, res_dir, framework, gen_dir, apk = sys.argv[1:9]

def run(*cmd):
    subprocess.run(cmd, check=True)

shutil.rmtree(work_dir, ignore_errors=True)
flat_dir = os.path.join(work_dir, "flat")
os.makedirs(flat_dir)
os.makedirs(classes_dir, exist_ok=True)
os.makedirs(gen_dir, exist_ok=True)

packages, flats = [], []
for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        names = z.namelist()
        if "classes.jar" in names:
            zipfile.ZipFile(io.BytesIO(z.read("classes.jar"))).extractall(classes_dir)
        if not any(n.startswith("res/") and not n.endswith("/") for n in names):
            continue
        target = os.path.join(work_dir, name)
        z.extractall(target, [n for n in names if n.startswith("res/") or n == "AndroidManifest.xml"])
    package = re.search(r'package="([^"]+)"', open(os.path.join(target, "AndroidManifest.xml")).read()).group(1)
    for values in glob.glob(os.path.join(target, "res", "values*", "*.xml")):
        text = open(values, encoding="utf-8").read()
        if "android:lStar" in text:
            text = "\n".join(l for l in text.split("\n") if '"android:lStar"' not in l)
            open(values, "w", encoding="utf-8").write(text)
    flat = os.path.join(flat_dir, name + ".zip")
    run("aapt2", "compile", "--dir", os.path.join(target, "res"), "-o", flat)
    packages.append(package)
    flats.append(flat)

own = os.path.join(flat_dir, "fenteno.zip")
run("aapt2", "compile", "--dir", res_dir, "-o", own)
link = ["aapt2", "link", "-o", apk, "-I", framework, "--manifest", manifest, "--java", gen_dir, "--auto-add-overlay"]
if packages:
    link += ["--extra-packages", ":".join(packages)]
for flat in flats:
    link += ["-R", flat]
run(*link, own)
