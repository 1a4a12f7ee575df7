"""Build step (generate-sources): unpacks the AndroidX AARs that Maven copied to target/aars,
puts their classes on the build's classpath (target/classes), and runs Debian's aapt over the
project's res/ and the libraries' res/ to write the libraries' R classes and the resource APK
that Robolectric loads. aapt1 with the API-29 framework rejects a few newer resource forms, so
the copies of the libraries' res/ are adjusted first; the AARs themselves are left as they are."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
target = os.path.join(base, "target")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
framework = "/usr/share/android-framework-res/framework-res.apk"

shutil.rmtree(res_root, ignore_errors=True)
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)

# Test-scope AARs (Robolectric's) only bring classes, for the tests.
compile_aars = {os.path.basename(a) for a in glob.glob(os.path.join(target, "aars", "compile", "*.aar"))}
for aar in glob.glob(os.path.join(target, "aars", "test", "*.aar")):
    if os.path.basename(aar) not in compile_aars:
        with zipfile.ZipFile(aar) as z, zipfile.ZipFile(z.open("classes.jar")) as jar:
            jar.extractall(os.path.join(target, "test-classes"))

packages, res_dirs, macros = [], [], {}
for aar in sorted(glob.glob(os.path.join(target, "aars", "compile", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(z.open(entry)) as jar:
                    jar.extractall(os.path.join(target, "classes"))
        manifest = z.read("AndroidManifest.xml").decode()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
        res = [e for e in z.namelist() if e.startswith("res/") and not e.endswith("/")]
        # Folders qualified -v30 and above need a newer framework than aapt's.
        res = [e for e in res if not re.search(r"-v(3\d|[4-9]\d)\b", e.split("/")[1])]
        if not res:
            continue
        dest = os.path.join(res_root, name)
        for entry in res:
            path = os.path.join(dest, entry[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as out:
                out.write(z.read(entry))
        res_dirs.append(dest)

xml_files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
texts = {f: open(f, encoding="utf-8").read() for f in xml_files}
macro_pattern = re.compile(r'\s*<macro name="([^"]+)">(.*?)</macro>', re.S)
for f, text in texts.items():
    for key, value in macro_pattern.findall(text):
        macros[key] = value.strip()
    texts[f] = macro_pattern.sub("", text)

for f, text in texts.items():
    text = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    if not os.path.basename(os.path.dirname(f)).startswith("values"):
        text = text.replace('"@id/', '"@+id/')
    with open(f, "w", encoding="utf-8") as out:
        out.write(text)

# The committed androidx/fragment/R.java keeps its ids: pin them, except the types that aapt1
# numbers itself.
fragment_r = open(os.path.join(base, "src/main/java/androidx/fragment/R.java")).read()
pins = []
for kind, body in re.findall(r"class (\w+) \{(.*?)private \1\(\)", fragment_r, re.S):
    if kind in ("anim", "animator", "attr", "styleable"):
        continue
    for field, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", body):
        if kind == "style":
            field = field.replace("_", ".")
        if kind == "id":
            # aapt1 checks public ids before layouts create them.
            pins.append('  <item type="id" name="%s"/>' % field)
        pins.append('  <public type="%s" name="%s" id="%s"/>' % (kind, field, value))
pinned = os.path.join(res_root, "fragment-public", "values")
os.makedirs(pinned)
with open(os.path.join(pinned, "public.xml"), "w") as out:
    out.write("<resources>\n%s\n</resources>\n" % "\n".join(pins))

command = ["aapt", "package", "-f", "-m", "-J", gen, "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
           "-I", framework, "--auto-add-overlay", "--non-constant-id",
           "--extra-packages", ":".join(sorted(set(packages))),
           "-F", os.path.join(target, "resources.ap_"), "-S", os.path.join(base, "src/main/res")]
for d in res_dirs + [os.path.dirname(pinned)]:
    command += ["-S", d]
subprocess.run(command, check=True)
# These two packages' R classes are committed with the sources.
for package in ("com/cytaza/tuner", "androidx/fragment"):
    shutil.rmtree(os.path.join(gen, package), ignore_errors=True)
