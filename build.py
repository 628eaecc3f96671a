#!/usr/bin/env python3
"""Build helper for Maven, which cannot use Android AARs by itself.

python3 build.py      installs the build extension that makes type aar mean a jar, then gives each
                      AAR-only artifact of the build a jar made of its classes in the local repository.
python3 build.py res CLASSPATH
                      (run by the pom) links the app's and its AARs' resources with aapt2, compiles
                      their R classes and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, tempfile, zipfile

REPO = os.path.expanduser("~/.m2/repository")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
HANDLER = """<component-set><components><component>
<role>org.apache.maven.artifact.handler.ArtifactHandler</role><role-hint>aar</role-hint>
<implementation>org.apache.maven.artifact.handler.DefaultArtifactHandler</implementation>
<configuration><type>aar</type><extension>jar</extension><language>java</language>
<addedToClasspath>true</addedToClasspath></configuration>
</component></components></component-set>"""


def pom(group, artifact, version, body=""):
    return (f"<project><modelVersion>4.0.0</modelVersion><groupId>{group}</groupId><artifactId>{artifact}"
            f"</artifactId><version>{version}</version>{body}</project>")


def mvn(*args, cwd="."):
    return subprocess.run(["mvn", "-B", *args], cwd=cwd, capture_output=True, text=True).stdout


def install_extension():
    folder = os.path.join(REPO, "local/build/aar-as-jar/1")
    os.makedirs(folder, exist_ok=True)
    with zipfile.ZipFile(os.path.join(folder, "aar-as-jar-1.jar"), "w") as jar:
        jar.writestr("META-INF/plexus/components.xml", HANDLER)
    with open(os.path.join(folder, "aar-as-jar-1.pom"), "w") as f:
        f.write(pom("local.build", "aar-as-jar", "1"))


def jar_from_aar(group, artifact, version):
    folder = os.path.join(REPO, *group.split("."), artifact, version)
    name = f"{artifact}-{version}"
    with zipfile.ZipFile(os.path.join(folder, name + ".aar")) as aar, \
            zipfile.ZipFile(os.path.join(folder, name + ".jar"), "w") as jar:
        seen = set()
        for inner in ["classes.jar"] + [n for n in aar.namelist() if re.fullmatch(r"libs/[^/]+\.jar", n)]:
            if inner not in aar.namelist():
                continue
            with zipfile.ZipFile(aar.open(inner)) as classes:
                for entry in classes.infolist():
                    if entry.filename not in seen:
                        seen.add(entry.filename)
                        jar.writestr(entry, classes.read(entry))
    with open(os.path.join(folder, "_remote.repositories"), "a") as f:
        f.write(f"\n{name}.jar>=\n")


def prepare():
    install_extension()
    while True:
        out = mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve")
        missing = sorted(set(re.findall(r"([\w.\-]+):([\w.\-]+):jar:([\w.\-]+)", out.split("could not be resolved", 1)[-1]))) \
            if "could not be resolved" in out else []
        if not missing:
            if "BUILD SUCCESS" not in out:
                sys.exit(out)
            return
        deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                       f"<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                       f"</exclusion></exclusions></dependency>" for g, a, v in missing)
        with tempfile.TemporaryDirectory() as tmp:
            with open(os.path.join(tmp, "pom.xml"), "w") as f:
                f.write(pom("local.build", "aars", "1", f"<dependencies>{deps}</dependencies>"))
            out = mvn("org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve", cwd=tmp)
            if "BUILD SUCCESS" not in out:
                sys.exit(out)
        for g, a, v in missing:
            jar_from_aar(g, a, v)


def resources(classpath):
    out = "target/res"
    shutil.rmtree(out, ignore_errors=True)
    compiled, packages = [], []
    for jar in classpath.split(os.pathsep):
        aar = jar[:-4] + ".aar"
        if not os.path.exists(aar):
            continue
        unpacked = os.path.join(out, "aar", os.path.basename(jar)[:-4])
        with zipfile.ZipFile(aar) as z:
            z.extractall(unpacked)
            manifest = z.read("AndroidManifest.xml").decode()
        values = os.path.join(unpacked, "res/values/values.xml")
        if os.path.exists(values):  # lStar (API 31) is missing from the API-29 framework that aapt2 links against
            with open(values) as f:
                lines = [line for line in f if '"android:lStar"' not in line]
            with open(values, "w") as f:
                f.writelines(lines)
        if os.path.isdir(os.path.join(unpacked, "res")):
            zipped = unpacked + ".zip"
            subprocess.run(["aapt2", "compile", "--dir", os.path.join(unpacked, "res"), "-o", zipped], check=True)
            compiled.append(zipped)
        r_txt = os.path.join(unpacked, "R.txt")
        if os.path.exists(r_txt) and os.path.getsize(r_txt):
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    app = os.path.join(out, "app.zip")
    if os.path.isdir("src/main/res"):
        subprocess.run(["aapt2", "compile", "--dir", "src/main/res", "-o", app], check=True)
        compiled.append(app)
    link = ["aapt2", "link", "-I", FRAMEWORK, "--manifest", "src/main/AndroidManifest.xml", "--auto-add-overlay",
            "--java", os.path.join(out, "gen"), "-o", os.path.join(out, "resources.ap_")]
    if packages:
        link += ["--extra-packages", ":".join(sorted(set(packages)))]
    for zipped in compiled:
        link += ["-R", zipped]
    subprocess.run(link, check=True)
    os.makedirs("target/classes", exist_ok=True)
    sources = glob.glob(os.path.join(out, "gen/**/*.java"), recursive=True)
    subprocess.run(["javac", "-nowarn", "-d", "target/classes", *sources], check=True)
    os.makedirs("target/test-classes/com/android/tools", exist_ok=True)
    with open("target/test-classes/com/android/tools/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n"
                f"android_resource_apk={os.path.abspath(os.path.join(out, 'resources.ap_'))}\n"
                f"android_merged_assets={os.path.abspath('src/main/assets')}\n"
                "android_custom_package=com.zalvatia.sling\n")


if __name__ == "__main__":
    resources(sys.argv[2]) if sys.argv[1:2] == ["res"] else prepare()
