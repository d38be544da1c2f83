/*
 * Generates view binding Java sources from the layout resources in one pass. The layouts are
 * processed and stripped, their layout info is written to the work directory, and that info is
 * then read back to generate the binding classes. All output goes through an anonymous
 * JavaFileWriter that maps each class name onto a path under the output directory.
 */
import android.databinding.tool.BaseDataBinder;
import android.databinding.tool.LayoutXmlProcessor;
import android.databinding.tool.store.LayoutInfoInput;
import android.databinding.tool.writer.JavaFileWriter;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Build step (run by exec-maven-plugin with java's source launcher): generates the view binding classes
 * <package>.databinding.*Binding from res/layout with AGP's own databinding-compiler-common.
 * usage: ViewBindingGen.java <res dir> <package> <output dir> <work dir>
 */
public class ViewBindingGen {
  public static void main(String[] a) throws Exception {
    File res = new File(a[0]); String pkg = a[1]; File out = new File(a[2]); File work = new File(a[3]);
    // These work subdirectories are passed below to LayoutInfoInput.Args as the artifacts, log and
    // v1 locations.
    new File(work, "log").mkdirs(); new File(work, "artifacts").mkdirs(); new File(work, "v1").mkdirs();
    JavaFileWriter w = new JavaFileWriter() {
      @Override public void writeToFile(String canonicalName, String contents) {
        try {
          // A canonical name a.b.MainBinding becomes <out>/a/b/MainBinding.java, and missing
          // parent folders are created first.
          File f = new File(out, canonicalName.replace('.', '/') + ".java");
          f.getParentFile().mkdirs();
          Files.writeString(f.toPath(), contents);
        } catch (Exception e) { throw new RuntimeException(e); }
      }
      @Override public void deleteFile(String canonicalName) {
        new File(out, canonicalName.replace('.', '/') + ".java").delete();
      }
    };
    LayoutXmlProcessor p = new LayoutXmlProcessor(pkg, w, f -> f, true);
    LayoutXmlProcessor.ResourceInput in = new LayoutXmlProcessor.ResourceInput(false, res, new File(work, "stripped-res"));
    p.processResources(in, true, false);
    File info = new File(work, "layout-info");
    // This must run after processResources, because LayoutInfoInput reads the files written here.
    p.writeLayoutInfoFiles(info);
    LayoutInfoInput.Args args = new LayoutInfoInput.Args(List.of(), List.of(), info, List.of(),
        new File(work, "artifacts"), new File(work, "log"), pkg, false, new File(work, "v1"), true, true, false);
    // The package lookup returns pkg for every module and layout, so all bindings land in one
    // package.
    new BaseDataBinder(new LayoutInfoInput(args), (modulePackage, layout) -> pkg).generateAll(w);
  }
}
