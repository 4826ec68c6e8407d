// Runs in generate-sources (gmavenplus). 1) unzips every AAR's classes.jar + libs/*.jar into
// target/classes (test-scoped AARs into target/test-classes); 2) extracts AAR res/ (with fixes
// for Debian's aapt 1 / framework-res API 29); 3) runs aapt -> target/res.apk + R.java for the
// app and every AAR package; 4) writes com/android/tools/test_config.properties for Robolectric.
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory

def base = project.basedir
def target = new File(project.build.directory)
def mainOut = new File(project.build.outputDirectory); mainOut.mkdirs()
def testOut = new File(project.build.testOutputDirectory); testOut.mkdirs()
def resRoot = new File(target, 'aar-res'); resRoot.deleteDir(); resRoot.mkdirs()
def gen = new File(target, 'generated-sources/aapt'); gen.deleteDir(); gen.mkdirs()
def pkgs = new LinkedHashSet<String>()
def libResDirs = []

def unzipStream = { InputStream ins, File out ->
  def jar = new ZipInputStream(ins)
  for (def f = jar.nextEntry; f != null; f = jar.nextEntry) {
    def t = new File(out, f.name)
    if (f.directory) t.mkdirs() else { t.parentFile.mkdirs(); t.withOutputStream { it << jar } }
  }
}

project.artifacts.findAll { it.type == 'aar' }.sort { it.artifactId }.each { a ->
  def zip = new ZipFile(a.file)
  def out = a.scope == 'test' ? testOut : mainOut
  zip.entries().findAll { it.name ==~ /classes\.jar|libs\/.*\.jar/ }.each { e -> unzipStream(zip.getInputStream(e), out) }
  def man = zip.getEntry('AndroidManifest.xml')
  if (man != null) {
    def doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(man))
    def p = doc.documentElement.getAttribute('package')
    if (p) pkgs << p
  }
  def resEntries = zip.entries().findAll { !it.directory && it.name.startsWith('res/') }
  if (resEntries) {
    def dir = new File(resRoot, "${a.groupId}_${a.artifactId}")
    resEntries.each { e ->
      // framework-res here is API 29: drop the API-31 splash screen values
      if (a.artifactId == 'core-splashscreen' && e.name.startsWith('res/values-v31/')) return
      def t = new File(dir, e.name); t.parentFile.mkdirs()
      if (e.name ==~ /res\/values[^\/]*\/.*\.xml/) {
        def s = zip.getInputStream(e).getText('UTF-8')
        s = s.replaceAll(/<id\s+name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
        s = s.replaceAll(/<id\s+name="([^"]+)"\s*>\s*<\/id>/, '<item type="id" name="$1"/>')
        s = s.readLines().findAll { !(it.trim() ==~ /<attr name="android:lStar"\s*\/>/) }.join('\n')
        t.setText(s, 'UTF-8')
      } else {
        t.withOutputStream { it << zip.getInputStream(e) }
      }
    }
    libResDirs << new File(dir, 'res')
  }
  zip.close()
}
pkgs.remove('app.obmetro')

def manifest = new File(base, 'src/main/AndroidManifest.xml')
def apk = new File(target, 'res.apk')
def assets = new File(base, 'src/main/assets'); assets.mkdirs()
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', manifest.path, '-I', project.properties['aapt.frameworkRes'],
           '-S', new File(base, 'src/main/res').path]
libResDirs.each { cmd += ['-S', it.path] }
cmd += ['-A', assets.path, '--extra-packages', pkgs.join(':'), '-J', gen.path, '-F', apk.path]
new File(target, 'aapt-cmd.txt').text = cmd.join(' ')
def proc = cmd.execute()
def err = new StringBuffer(); def so = new StringBuffer()
proc.consumeProcessOutput(so, err)
def rc = proc.waitFor()
new File(target, 'aapt-out.txt').text = "$so\n$err"
if (rc != 0) throw new IllegalStateException("aapt failed ($rc):\n" + err + so)
project.addCompileSourceRoot(gen.path)
log.info("aapt: ${libResDirs.size()} AAR res dirs, ${pkgs.size()} extra packages -> ${apk}")

def cfg = new File(testOut, 'com/android/tools/test_config.properties'); cfg.parentFile.mkdirs()
cfg.text = """android_merged_manifest=${manifest.absolutePath}
android_resource_apk=${apk.absolutePath}
android_merged_assets=${assets.absolutePath}
android_custom_package=app.obmetro
"""

// Sources: src/main/java, plus the stand-ins under stubs/*/src.
new File(base, 'stubs').eachDir { d -> if (new File(d, 'src').isDirectory()) project.addCompileSourceRoot(new File(d, 'src').path) }

// The stand-in server (stubs/server) is compiled with the tests. Its TLS key and the JVM hosts file
// that sends the app's fixed hosts to this machine are made here, once per target/.
def stubSrc = new File(base, 'stubs/server/kotlin')
if (stubSrc.isDirectory()) project.addTestCompileSourceRoot(stubSrc.path)
// The Robolectric shadow standing in for Android's PDF renderer (stubs/robolectric) is compiled with the tests too.
def shadowSrc = new File(base, 'stubs/robolectric/kotlin')
if (shadowSrc.isDirectory()) project.addTestCompileSourceRoot(shadowSrc.path)
def tls = new File(target, 'stub-tls'); tls.mkdirs()
def hostNames = ['learn.example', 'learnhub.example', 'obmetro.example', 'portal.example', 'speech.example', 'learning-site.example', 'localhost']
new File(target, 'stub-hosts').text = "127.0.0.1 ${hostNames.join(' ')}\n"
def serverStore = new File(tls, 'server.p12')
if (!serverStore.exists()) {
  def run = { List<String> c ->
    def p = c.execute(); def o = new StringBuffer(); p.consumeProcessOutput(o, o)
    if (p.waitFor() != 0) throw new IllegalStateException("${c[0..1]} failed:\n$o")
  }
  def crt = new File(tls, 'server.crt')
  run(['keytool', '-genkeypair', '-alias', 'server', '-keyalg', 'RSA', '-keysize', '2048', '-validity', '3650',
       '-dname', 'CN=learn.example', '-ext', 'SAN=' + hostNames.collect { "dns:$it" }.join(','),
       '-storetype', 'PKCS12', '-keystore', serverStore.path, '-storepass', 'changeit', '-keypass', 'changeit'])
  run(['keytool', '-exportcert', '-alias', 'server', '-rfc', '-file', crt.path, '-storetype', 'PKCS12',
       '-keystore', serverStore.path, '-storepass', 'changeit'])
  run(['keytool', '-importcert', '-noprompt', '-alias', 'server', '-file', crt.path, '-storetype', 'PKCS12',
       '-keystore', new File(tls, 'truststore.p12').path, '-storepass', 'changeit'])
}
