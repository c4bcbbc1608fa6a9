// Stand-in for the Gradle command line, which can't be had here. It plays Gradle's part and no
// more: it makes a project of the given dir with Gradle's own ProjectBuilder, evaluates that dir's
// build.gradle (Groovy) against it, then runs the named tasks after their dependencies, honouring
// onlyIf; before a task runs it checks that each set input file or directory exists as one and
// makes the output directories, as Gradle does. Started by the `gradle` script beside it.
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.util.DelegatingScript;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.gradle.api.Action;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.TaskInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.internal.tasks.TaskPropertyUtils;
import org.gradle.api.provider.Provider;
import org.gradle.internal.fingerprint.DirectorySensitivity;
import org.gradle.internal.fingerprint.FileNormalizer;
import org.gradle.internal.fingerprint.LineEndingSensitivity;
import org.gradle.internal.properties.InputBehavior;
import org.gradle.internal.properties.InputFilePropertyType;
import org.gradle.internal.properties.OutputFilePropertyType;
import org.gradle.internal.properties.PropertyValue;
import org.gradle.internal.properties.PropertyVisitor;
import org.gradle.internal.properties.bean.PropertyWalker;
import org.gradle.testfixtures.ProjectBuilder;

public class GradleStandIn {
  public static void main(String[] args) throws Exception {
    File projectDir = new File(".");
    List<String> taskNames = new ArrayList<>();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-p")) {
        projectDir = new File(args[++i]);
      } else {
        taskNames.add(args[i]);
      }
    }
    projectDir = projectDir.getCanonicalFile();
    Project project =
        ProjectBuilder.builder()
            .withProjectDir(projectDir)
            .withGradleUserHomeDir(Files.createTempDirectory("gradle-user-home").toFile())
            .build();

    CompilerConfiguration config = new CompilerConfiguration();
    config.setScriptBaseClass(DelegatingScript.class.getName());
    GroovyShell shell = new GroovyShell(GradleStandIn.class.getClassLoader(), new Binding(), config);
    DelegatingScript script = (DelegatingScript) shell.parse(new File(projectDir, "build.gradle"));
    script.setDelegate(project);
    script.run();

    Set<Task> done = new HashSet<>();
    try {
      for (String name : taskNames) {
        run(project.getTasks().getByName(name), done);
      }
    } catch (Exception e) {
      System.out.println("\nFAILURE: Build failed with an exception.");
      for (Throwable t = e; t != null; t = t.getCause()) {
        System.out.println("* " + t);
      }
      System.exit(1);
    }
    System.out.println("\nBUILD SUCCESSFUL");
  }

  private static void run(Task task, Set<Task> done) {
    // The task is marked before its dependencies run, so a dependency cycle just stops here, where
    // Gradle fails the build. Every named task also runs every time, with none skipped as up to
    // date the way Gradle does.
    if (!done.add(task)) {
      return;
    }
    for (Task dependency : task.getTaskDependencies().getDependencies(task)) {
      run(dependency, done);
    }
    TaskInternal internal = (TaskInternal) task;
    if (!internal.getOnlyIf().isSatisfiedBy(internal)) {
      System.out.println("> Task " + task.getPath() + " SKIPPED");
      return;
    }
    System.out.println("> Task " + task.getPath());
    execute(task);
  }

  /**
   * Runs the task's actions as Gradle does: first it checks that each set input file or directory
   * exists as one and makes the output directories. The tests run tasks through it too.
   */
  public static void execute(Task task) {
    ProjectInternal project = (ProjectInternal) task.getProject();
    TaskPropertyUtils.visitProperties(
        project.getServices().get(PropertyWalker.class),
        (TaskInternal) task,
        new FileChecks(project));
    for (Action<? super Task> action : task.getActions()) {
      action.execute(task);
    }
  }

  private static class FileChecks implements PropertyVisitor {
    private final Project project;

    FileChecks(Project project) {
      this.project = project;
    }

    private File fileOf(PropertyValue value) {
      Object v = value.call();
      boolean absent = v == null || (v instanceof Provider && !((Provider<?>) v).isPresent());
      return absent ? null : project.file(v);
    }

    @Override
    public void visitInputFileProperty(
        String propertyName,
        boolean optional,
        InputBehavior behaviour,
        DirectorySensitivity directorySensitivity,
        LineEndingSensitivity lineEndingSensitivity,
        FileNormalizer normalizer,
        PropertyValue value,
        InputFilePropertyType filePropertyType) {
      File file = filePropertyType == InputFilePropertyType.FILES ? null : fileOf(value);
      // A property with no value is passed over even when it is not optional, where Gradle fails
      // validation.
      if (file == null) {
        return;
      }
      if (filePropertyType == InputFilePropertyType.FILE && !file.isFile()) {
        throw new IllegalStateException(
            "File '" + file + "' specified for property '" + propertyName + "' is not a file.");
      }
      if (filePropertyType == InputFilePropertyType.DIRECTORY && !file.isDirectory()) {
        throw new IllegalStateException(
            "Directory '" + file + "' specified for property '" + propertyName
                + "' does not exist.");
      }
    }

    @Override
    public void visitOutputFileProperty(
        String propertyName,
        boolean optional,
        PropertyValue value,
        OutputFilePropertyType filePropertyType) {
      File file =
          filePropertyType == OutputFilePropertyType.DIRECTORY
                  || filePropertyType == OutputFilePropertyType.FILE
              ? fileOf(value)
              : null;
      if (file != null) {
        (filePropertyType == OutputFilePropertyType.DIRECTORY ? file : file.getParentFile())
            .mkdirs();
      }
    }
  }
}
