#!/usr/bin/env python3
"""The Android resource step of the Maven build (there is no Gradle and no Android SDK here).

Run by exec-maven-plugin from the project root after copy-dependencies has put the AARs in
target/aar. It unzips the AARs (their classes into target/classes), stages every res folder with the
rewrites Debian's aapt v1 needs, makes R for the app and each library and target/resources.ap_ in
one aapt call, writes Robolectric's test_config.properties, and generates the view binding classes
from the app's layouts, as the Android build does.
"""
import glob
import os
import re
import shutil
import subprocess
import xml.etree.ElementTree as ET
import zipfile

PACKAGE = 'io.cynotix.prayer'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = '{http://schemas.android.com/apk/res/android}'
# Resources of these come first after the app's, as the Android build orders them.
FIRST = ['material', 'navigation-ui', 'appcompat', 'appcompat-resources']


def unpack_aars():
    """Unzips each AAR into target/aar-x and its jars into target/classes; returns their folders."""
    shutil.rmtree('target/aar-x', ignore_errors=True)
    folders = []
    for aar in sorted(glob.glob('target/aar/*.aar')):
        folder = 'target/aar-x/' + os.path.basename(aar)[:-len('.aar')]
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
        for jar in [folder + '/classes.jar'] + sorted(glob.glob(folder + '/libs/*.jar')):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall('target/classes', [n for n in z.namelist() if not n.startswith('META-INF')])
        folders.append(folder)
    # copy-dependencies never deletes: no stale version may linger for the next build.
    shutil.rmtree('target/aar')
    return folders


def rewrite(text, in_values):
    """aapt v1 rejects some aapt2-era syntax; these rewrites make it readable."""
    if in_values:
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<attr [^>]*name="android:[^>]*>',
                      lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), text)
        return text
    return text.replace('"@id/', '"@+id/')


def stage(res, dest):
    """Copies a res folder with the rewrites; a navigation graph becomes xml/navigation_NAME."""
    aliases = []
    for path in sorted(glob.glob(res + '/*/*')):
        kind, name = path.split('/')[-2:]
        target = dest + '/' + kind + '/' + name
        if kind == 'navigation':
            target = dest + '/xml/navigation_' + name
            aliases.append(name[:-len('.xml')])
        os.makedirs(os.path.dirname(target), exist_ok=True)
        if name.endswith('.xml'):
            with open(path, encoding='utf-8') as f:
                text = rewrite(f.read(), kind.startswith('values'))
            with open(target, 'w', encoding='utf-8') as f:
                f.write(text)
        else:
            shutil.copyfile(path, target)
    if aliases:
        os.makedirs(dest + '/values', exist_ok=True)
        with open(dest + '/values/navigation_aliases.xml', 'w', encoding='utf-8') as f:
            f.write('<resources>\n' + ''.join(
                '    <item type="navigation" name="%s">@xml/navigation_%s</item>\n' % (a, a)
                for a in aliases) + '</resources>\n')


def library_package(folder):
    return ET.parse(folder + '/AndroidManifest.xml').getroot().get('package')


def has_resources(folder):
    rtxt = folder + '/R.txt'
    return bool(glob.glob(folder + '/res/*/*')) or (os.path.exists(rtxt) and os.path.getsize(rtxt) > 0)


def run_aapt(folders):
    shutil.rmtree('target/res-staged', ignore_errors=True)
    stage('src/main/res', 'target/res-staged/app')
    def order(folder):
        base = os.path.basename(folder).rsplit('-', 1)[0].split('.')[-1]
        return (FIRST.index(base) if base in FIRST else len(FIRST), folder)
    sources, packages = ['target/res-staged/app'], []
    for folder in sorted(folders, key=order):
        if not has_resources(folder):
            continue
        packages.append(library_package(folder))
        if os.path.isdir(folder + '/res'):
            dest = 'target/res-staged/' + os.path.basename(folder)
            stage(folder + '/res', dest)
            sources.append(dest)
    shutil.rmtree('target/generated-sources/r', ignore_errors=True)
    os.makedirs('target/generated-sources/r')
    command = ['aapt', 'package', '-f', '-m', '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK]
    for source in sources:
        command += ['-S', source]
    command += ['--auto-add-overlay', '--extra-packages', ':'.join(sorted(set(packages))),
                '--min-sdk-version', '21', '--target-sdk-version', '30',
                '-J', 'target/generated-sources/r', '-F', 'target/resources.ap_']
    subprocess.run(command, check=True)


def write_test_config():
    os.makedirs('target/test-classes/com/android/tools', exist_ok=True)
    root = os.getcwd()
    with open('target/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write('android_merged_manifest=%s/src/main/AndroidManifest.xml\n' % root)
        f.write('android_resource_apk=%s/target/resources.ap_\n' % root)
        f.write('android_custom_package=%s\n' % PACKAGE)


def view_type(tag):
    if '.' in tag:
        return tag
    if tag in ('View', 'ViewGroup', 'ViewStub', 'TextureView', 'SurfaceView'):
        return 'android.view.' + tag
    if tag == 'WebView':
        return 'android.webkit.' + tag
    return 'android.widget.' + tag


def camel(name, first_upper):
    parts = [p for p in name.split('_') if p]
    text = ''.join(p[:1].upper() + p[1:] for p in parts)
    return text if first_upper else text[:1].lower() + text[1:]


BINDING = '''package %(package)s.databinding;

// Generated by src/build/resources.py from res/layout/%(layout)s.xml, as Android's view binding does.

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import %(package)s.R;

public final class %(cls)s {
    private final %(root)s rootView;
%(fields)s
    private %(cls)s(%(root)s rootView%(params)s) {
        this.rootView = rootView;
%(assigns)s    }

    public %(root)s getRoot() {
        return rootView;
    }

    public static %(cls)s inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static %(cls)s inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.%(layout)s, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static %(cls)s bind(View rootView) {
        return new %(cls)s((%(root)s) rootView%(finds)s);
    }
}
'''


def write_bindings():
    out = 'target/generated-sources/viewbinding/' + PACKAGE.replace('.', '/') + '/databinding'
    shutil.rmtree('target/generated-sources/viewbinding', ignore_errors=True)
    os.makedirs(out)
    for path in sorted(glob.glob('src/main/res/layout/*.xml')):
        layout = os.path.basename(path)[:-len('.xml')]
        root = ET.parse(path).getroot()
        views = []
        for element in root.iter():
            view_id = element.get(ANDROID + 'id', '')
            if view_id.startswith('@+id/') or view_id.startswith('@id/'):
                views.append((camel(view_id.split('/', 1)[1], False), view_type(element.tag),
                              view_id.split('/', 1)[1]))
        cls = camel(layout, True) + 'Binding'
        text = BINDING % {
            'package': PACKAGE, 'layout': layout, 'cls': cls, 'root': view_type(root.tag),
            'fields': ''.join('    public final %s %s;\n' % (t, n) for n, t, _ in views),
            'params': ''.join(', %s %s' % (t, n) for n, t, _ in views),
            'assigns': ''.join('        this.%s = %s;\n' % (n, n) for n, _, _ in views),
            'finds': ''.join(', (%s) rootView.findViewById(R.id.%s)' % (t, i) for _, t, i in views),
        }
        with open(out + '/' + cls + '.java', 'w', encoding='utf-8') as f:
            f.write(text)


if __name__ == '__main__':
    run_aapt(unpack_aars())
    write_test_config()
    write_bindings()
