/*
 * Reruns tests whenever the modules directory under the Niagara home changes. start creates a
 * DirectoryWatcher whose background thread passes each create, delete or modify event to its
 * handlers. The handler marks a shared dirty flag and queues a job on a single-thread executor.
 * That job resyncs the registry's modules until the flag stays clear, then runs the tests with the
 * stored arguments. Tests go through an ITestRunner, which by default reflectively calls the test
 * module's TestRunner.
 */
package com.tridium.sys.test;

import com.tridium.sys.Nre;
import com.tridium.sys.registry.NRegistry;
import com.tridium.util.CommandLineArguments;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.baja.sys.BajaRuntimeException;
import javax.baja.sys.Sys;

public class TestWatcher
{
  private TestWatcher() {}
  
  public static TestWatcher getInstance()
  {
    // The instance is created on the first call, and later calls return that same instance.
    return INSTANCE == null ? (INSTANCE = new TestWatcher()) : INSTANCE;
  }

  /**
   * Stores the arguments that runTests() and the watcher's reruns use. It echoes them as
   * parameters followed by -option or -option:value pairs. Passing null clears the stored
   * arguments without printing.
   */
  public void setTestArgs(CommandLineArguments args)
  {
    this.testArgs = args;
    if (this.testArgs != null)
    {
      System.out.println("Tests will be run with the following arguments:");
      for (String param : this.testArgs.parameters)
      {
        System.out.print(param + " ");
      }
      
      for (int i = 0; i < testArgs.options.length; i++)
      {
        System.out.print("-" + testArgs.options[i]);
        if (testArgs.optionValues[i] != null)
        {
          System.out.print(":" + testArgs.optionValues[i]);
        }
        System.out.print(" ");
      }
      
      System.out.println();
    }
  }
  
  /**
   * A null array leaves the stored arguments unchanged, unlike the overload taking
   * CommandLineArguments.
   */
  public void setTestArgs(String ... testArgs)
  {
    if (testArgs != null)
    {
      setTestArgs(new CommandLineArguments(testArgs));
    }
  }
  
  public void runTests()
  {
    // With no stored arguments, this call does nothing.
    if (this.testArgs != null)
    {
      runTests (this.testArgs);
    }
  }
  
  public void runTests(String ... args)
  {
    CommandLineArguments commandLineArguments;
    // An empty array falls back to the stored arguments, which may be null.
    if (args.length == 0)
    {
      commandLineArguments = this.testArgs;
    }
    else
    {
      commandLineArguments = new CommandLineArguments(args);
    }
    
    runTests (commandLineArguments);
  }
  
  public void start()
  {
    // Closing the previous watch service makes its thread's take throw ClosedWatchServiceException
    // and exit, so a restart does not leave two watchers firing.
    if (this.watcher != null)
    {
      this.watcher.stop();
    }
    
    this.watcher = new DirectoryWatcher();
    this.watcher.addModifyHandler(
      (p) ->
      {
        // The flag is set before queueing, so a job already inside its sync loop sees the new
        // change and syncs again.
        dirtyMonitor.setDirty(true);
        
        testRunExecutor.execute (
          () ->
          {
            // A job queued behind one that already cleared the flag exits here without running the
            // tests a second time.
            if (!dirtyMonitor.isDirty())
              return;
            
            System.out.println("modified: " + p + ", running tests");
            
            // Keeps syncing while changes keep arriving. For example, a second modified module
            // landing during a sync causes one more sync, then a single test run.
            while (dirtyMonitor.isDirty())
            {
              dirtyMonitor.setDirty(false);
              ((NRegistry)Sys.getRegistry()).syncModules();
            }
            
            runTests();
          }
        );
      }
    );
    this.watcher.start();
  }
  
  CommandLineArguments getTestArgs()
  {
    return this.testArgs;
  }
  
  void setTestRunner(ITestRunner testRunner)
  {
    this.testRunner = testRunner;
  }
  
  private void runTests(CommandLineArguments args)
  {
    // Elapsed time is in milliseconds. Any exception from the runner, including reflective
    // failures, is rethrown wrapped in BajaRuntimeException.
    long start = new Date().getTime();
    try
    {
      testRunner.runTests(args);
      System.out.println("Test run completed in " + (new Date().getTime() - start) + "ms.");
    }
    catch (Exception e)
    {
      throw new BajaRuntimeException(e);
    }
  }
  
  private static class DirectoryWatcher 
  {
    private interface FileModifyHandler
    {
      void onModified(Path path);
    }

    public void addModifyHandler(FileModifyHandler handler)
    {
      this.handlers.add(handler);
    }
    
    private void start() 
    {
      // Only the modules directory itself is watched, not its subdirectories, because recursive is
      // false.
      start(Paths.get(Nre.niagaraHome + "/" + "modules"), false);
    }
    
    private void start(Path dir, boolean recursive) 
    {
      try 
      {
        // A fresh service and key map are created before registering, since both register and the
        // event thread read them.
        this.watcher = FileSystems.getDefault().newWatchService();
        this.keys = new HashMap<WatchKey, Path>();
        this.recursive = recursive;
  
        if (recursive) 
        {
          registerAll(dir);
        } 
        else 
        {
          register(dir);
        }
  
        processEvents();
      } 
      catch (IOException e) 
      {
        throw new BajaRuntimeException(e);
      }
    }
    
    @SuppressWarnings("unchecked")
    static <T> WatchEvent<T> cast(WatchEvent<?> event) 
    {
      return (WatchEvent<T>) event;
    }
    
    private void processEvents() 
    {
      // take blocks until a key is signalled. An interrupt or a closed service ends the thread.
      new Thread("TestWatcher.DirectoryWatcher") 
      {
        @Override
        public void run() 
        {
          for (;;) 
          {
            WatchKey key;
  
            try 
            {
              key = watcher.take();
            } 
            catch (InterruptedException|ClosedWatchServiceException x) 
            {
              return;
            }
  
            // Each key maps back to the directory it was registered for, so the relative name in
            // an event can be resolved to a full path.
            Path dir = keys.get(key);
            if (dir == null) 
            {
              System.err.println("WatchKey not recognized!!");
              continue;
            }
  
            for (WatchEvent<?> event : key.pollEvents()) 
            {
              WatchEvent.Kind<?> kind = event.kind();
  
              // OVERFLOW events carry no path, so they are skipped.
              if (kind == StandardWatchEventKinds.OVERFLOW) 
              {
                continue;
              }
  
              WatchEvent<Path> ev = cast(event);
              Path name = ev.context();
              Path child = dir.resolve(name);
              // Each handler runs asynchronously on the common pool, so slow handler work never
              // stalls event polling.
              handlers.stream().forEach((h) -> CompletableFuture.runAsync(() -> h.onModified(child)));
  
              // In recursive mode, newly created subdirectories are registered so their events are
              // seen too.
              if (recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) 
              {
                try 
                {
                  if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) 
                  {
                    registerAll(child);
                  }
                } 
                catch (IOException x) 
                {
                  // ignore
                }
              }
            }
  
            // reset re-arms the key for further events. An invalid key, such as for a deleted
            // directory, is dropped, and the thread stops once no keys remain.
            boolean valid = key.reset();
            
            if (!valid) 
            {
              keys.remove(key);
              
              if (keys.isEmpty()) 
              {
                break;
              }
            }
          }
        }
      }.start();
    }
  
    private void stop()
    {
      try 
      {
        if (this.watcher != null)
        {
          this.watcher.close();
        }
      } 
      catch (IOException e) 
      {
        // ignore
      }
    }
    
    private void registerAll(final Path start) throws IOException 
    {
      // register directory and sub-directories
      Files.walkFileTree(start, new SimpleFileVisitor<Path>() 
      {
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException 
        {
          register(dir);
          return FileVisitResult.CONTINUE;
        }
      });
    }
    
    private void register(Path dir) throws IOException 
    {
      // Registers for create, delete and modify events and records the directory against its key.
      WatchKey key = dir.register(this.watcher, StandardWatchEventKinds.ENTRY_CREATE,
        StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);

      this.keys.put(key, dir);
    }

    private WatchService watcher;
    private Map<WatchKey, Path> keys;
    private boolean recursive;
    private List<FileModifyHandler> handlers = new ArrayList<>();
  }
  
  /**
   * Synchronized access shares the flag between the watch handlers and the executor thread.
   */
  private static class ModulesDirtyMonitor
  {
    synchronized boolean isDirty() { return this.dirty; }
    synchronized void setDirty(boolean dirty) { this.dirty = dirty; }
    
    private boolean dirty;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  // ITestRunner
  ///////////////////////////////////////////////////////////////////////////
  
  public interface ITestRunner
  {
    void runTests(CommandLineArguments args) throws ClassNotFoundException, NoSuchMethodException, 
      InstantiationException, IllegalAccessException, InvocationTargetException;
  }
  
  private static class DefaultTestRunner implements ITestRunner 
  {
    @Override
    public void runTests(CommandLineArguments args)
      throws ClassNotFoundException, NoSuchMethodException, InstantiationException, 
        IllegalAccessException, InvocationTargetException
    {
      // Looks up a runTests(CommandLineArguments, boolean) method on the test module's TestRunner
      // and invokes it with the given arguments and true.
      Method run = getTestRunnerClass().getDeclaredMethod("runTests", CommandLineArguments.class, boolean.class);
      run.invoke(getTestRunnerClass(), args, true);
    }
    
    private static Class<?> getTestRunnerClass() throws ClassNotFoundException
    {
      // The class is loaded through the test module's class loader, looked up again on each call.
      return Sys.loadModule("test").loadClass("javax.baja.test.TestRunner");
    }
  }
  
  private static final ModulesDirtyMonitor dirtyMonitor = new ModulesDirtyMonitor();
  /**
   * One thread and a one-slot queue with DiscardOldestPolicy: at most one job runs and one waits,
   * and a newer event replaces the waiting job instead of piling up.
   */
  private ThreadPoolExecutor testRunExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
    new ThreadPoolExecutor.DiscardOldestPolicy());
  /**
   * setTestRunner can replace this default, for example with a stub.
   */
  private ITestRunner testRunner = new DefaultTestRunner();
  
  private DirectoryWatcher watcher;
  private CommandLineArguments testArgs;
  
  private static TestWatcher INSTANCE;
}
