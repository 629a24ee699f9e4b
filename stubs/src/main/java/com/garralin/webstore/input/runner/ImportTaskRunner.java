package com.garralin.webstore.input.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.DefaultApplicationArguments;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import com.garralin.webstore.input.plugin.ImportPluginBase;
import com.garralin.webstore.input.plugin.data.IImportData;
import com.garralin.webstore.input.plugin.event.ImportLogEventArgs;
import com.garralin.webstore.input.plugin.event.ImportScanUnitEventArgs;
import com.garralin.webstore.input.plugin.model.ExecuteResultDetail;

/**
 * Stand-in for the platform's import task engine. With --import.plugin=<class> and
 * --import.setting=<JSON file> (optionally --import.source=<JSON>, default {}) on the command line,
 * it runs that plug-in once the web server is up (the plug-ins make Neo4j read CSV back from this
 * service): initialize, scanData, executeImport for each scanned item, dispose. Every log line
 * and the results are printed to stdout with the prefix "[import] "; the service keeps running.
 */
@Component
public class ImportTaskRunner {

    private static final String PREFIX = "[import] ";

    private volatile ImportPluginBase running;

    @EventListener
    public void onApplicationReady(ApplicationReadyEvent event) {
        DefaultApplicationArguments args = new DefaultApplicationArguments(event.getArgs());
        String pluginClass = option(args, "import.plugin");
        if (pluginClass == null) {
            return;
        }
        String settingFile = option(args, "import.setting");
        String source = option(args, "import.source");
        Thread thread = new Thread(() -> {
            try {
                if (settingFile == null) {
                    throw new IllegalArgumentException("缺少参数 --import.setting=<设置JSON文件>");
                }
                String setting = new String(Files.readAllBytes(Paths.get(settingFile)), StandardCharsets.UTF_8);
                run(pluginClass, setting, source == null ? "{}" : source);
            } catch (IOException | RuntimeException e) {
                print("导入失败：" + e);
            }
        }, "import-runner");
        thread.start();
    }

    /** Stops a running plug-in when the service shuts down. */
    @EventListener
    public void onContextClosed(ContextClosedEvent event) {
        ImportPluginBase plugin = running;
        if (plugin != null) {
            plugin.stop();
        }
    }

    /**
     * Runs one plug-in the way the task engine does and returns the result of each scanned item;
     * a failure before any item ran gives one failed result carrying its message.
     */
    public List<ExecuteResultDetail> run(String pluginClass, String settingJson, String sourceJson) {
        List<ExecuteResultDetail> results = new ArrayList<>();
        ImportPluginBase plugin = null;
        print("插件 " + pluginClass + " 开始运行");
        try {
            Class<?> type = Class.forName(pluginClass, true, Thread.currentThread().getContextClassLoader());
            if (!ImportPluginBase.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException(pluginClass + " 不是导入插件");
            }
            plugin = (ImportPluginBase) type.getDeclaredConstructor().newInstance();
            plugin.setListener(new PrintingListener());
            running = plugin;
            plugin.initialize(sourceJson == null ? "{}" : sourceJson, "{}", settingJson);
            plugin.scanData();
            for (IImportData scanned : plugin.getScannedData()) {
                IImportData data = plugin.getImportData(scanned.getId());
                ExecuteResultDetail result;
                if (data == null) {
                    result = failed("数据项不存在：" + scanned.getId());
                } else {
                    try {
                        result = plugin.executeImport(data);
                    } catch (RuntimeException e) {
                        e.printStackTrace(System.out);
                        result = failed(String.valueOf(e.getMessage()));
                    }
                }
                print(String.format("数据项 %s 结果：success=%s total=%d success=%d fail=%d errorMessage=%s",
                        scanned.getId(), result.getSuccess(), result.getTotalCount(), result.getSuccessCount(),
                        result.getFailCount(), result.getErrorMessage()));
                results.add(result);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            e.printStackTrace(System.out);
            ExecuteResultDetail result = failed(String.valueOf(e.getMessage()));
            print("运行异常：" + e);
            results.add(result);
        } finally {
            running = null;
            if (plugin != null) {
                try {
                    plugin.dispose();
                } catch (RuntimeException e) {
                    print("dispose 异常：" + e);
                }
            }
        }
        long success = results.stream().filter(r -> Boolean.TRUE.equals(r.getSuccess())).count();
        print(String.format("插件 %s 运行结束：%d 项，成功 %d 项，失败 %d 项",
                pluginClass, results.size(), success, results.size() - success));
        return results;
    }

    private static ExecuteResultDetail failed(String message) {
        ExecuteResultDetail result = new ExecuteResultDetail();
        result.setSuccess(false);
        result.setTotalCount(1);
        result.setFailCount(1);
        result.setErrorMessage(message);
        return result;
    }

    private static String option(DefaultApplicationArguments args, String name) {
        List<String> values = args.getOptionValues(name);
        return values == null || values.isEmpty() ? null : values.get(values.size() - 1);
    }

    private static void print(String line) {
        System.out.println(PREFIX + line);
        System.out.flush();
    }

    private static class PrintingListener implements ImportPluginBase.Listener {
        @Override
        public void onDataUnitScaned(ImportScanUnitEventArgs args) {
            print(String.format("扫描到数据单元 %s：%d 项", args.getUnit().getName(), args.getDataList().size()));
        }

        @Override
        public void onDataProgress(long totalCount, long successCount, long failCount) {
            print(String.format("进度：总数 %d，成功 %d，失败 %d", totalCount, successCount, failCount));
        }

        @Override
        public void onImportLog(ImportLogEventArgs args) {
            print(args.getMessage());
        }
    }
}
