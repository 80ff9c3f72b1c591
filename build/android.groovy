// Run by gmavenplus at generate-sources: the part of an Android build that Maven lacks.
// Each AAR is unpacked, its classes go to the output folders, aapt builds R for the app and for
// every AAR package, and Robolectric is told where the manifest and the resource table are.
import java.util.zip.ZipInputStream

def base = project.basedir
def target = new File(project.build.directory)
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def resDirs = [new File(base, 'src/main/res')]
def packages = ['unnamed']

def unzip = { InputStream input, File into ->
    def zip = new ZipInputStream(input)
    for (def entry = zip.nextEntry; entry != null; entry = zip.nextEntry) {
        def out = new File(into, entry.name)
        if (entry.directory) { out.mkdirs(); continue }
        out.parentFile.mkdirs()
        out.withOutputStream { it << zip }
    }
}

project.artifacts.findAll { it.type == 'aar' }.each { artifact ->
    def dir = new File(target, "aar/${artifact.groupId}/${artifact.artifactId}")
    if (!dir.exists()) artifact.file.withInputStream { unzip(it, dir) }
    def classes = new File(target, artifact.scope == 'test' ? 'test-classes' : 'classes')
    ([new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles() ?: [])).findAll { it.name.endsWith('.jar') && it.exists() }.each { jar ->
        jar.withInputStream { unzip(it, classes) }
    }
    def res = new File(dir, 'res')
    if (res.directory && res.list().length > 0) resDirs << res
    def aarManifest = new File(dir, 'AndroidManifest.xml')
    if (aarManifest.exists()) packages << (aarManifest.text =~ /package="([^"]+)"/)[0][1]
}

def gen = new File(target, 'generated-sources/r')
gen.mkdirs()
def apk = new File(target, 'resources.ap_')
def command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-J', gen.path, '-M', manifest.path]
resDirs.each { command += ['-S', it.path] }
command += ['-I', project.properties['android.jar'], '--extra-packages', packages.unique().join(':'), '-F', apk.path]
def process = command.execute()
def output = new StringBuilder()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new RuntimeException("aapt failed:\n" + output)
project.addCompileSourceRoot(gen.path)

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_merged_manifest=${manifest.absolutePath}\nandroid_resource_apk=${apk.absolutePath}\n"
