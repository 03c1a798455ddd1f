package com.ixlatra.common.command;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.Formatter;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;

/**
 * Builds a text report with three sections: system, memory and JVM. They appear in that order.
 */
public class SystemInfoCommand extends ACommonCommand {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoCommand.class);

    /**
     * These management beans are fetched once per class and shared by every call.
     */
    private static final MemoryMXBean memoryBean = ManagementFactory.getMemoryMXBean();
    private static final OperatingSystemMXBean osBean = ManagementFactory.getOperatingSystemMXBean();
    private static final RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();

    @Override
    public void execute(final CommandResult result, final String... args) throws Exception {
        String jvmSearchParameter = null;
        // The search filter applies only when exactly two arguments are given and the first is the
        // flag. Anything else shows the JVM section without parameters.
        if (args.length == 2 && args[0].matches("(-p|--jvm-parameter)")) {
            jvmSearchParameter = args[1];
        }
        final String metaInfo = buildSystemMetaInfo();
        final String memoryInfo = buildMemoryUsage();
        final String jvmInfo = buildJVMInfo(jvmSearchParameter);
        result.setResult(metaInfo + memoryInfo + jvmInfo);
    }

    public String buildSystemMetaInfo() {
        final StringBuilder sb = new StringBuilder();
        sb.append("General System Information:\n");
        sb.append("---------------------------\n");
        sb.append("Platform: ").append(osBean.getName()).append("\n");
        sb.append("Arch: ").append(osBean.getArch()).append("\n");
        sb.append("# CPUs: ").append(osBean.getAvailableProcessors()).append("\n");
        // This is -1.0 when the platform cannot supply a load average.
        sb.append("Load: ").append(osBean.getSystemLoadAverage()).append("\n");
        sb.append("Working Directory: ").append(System.getProperty("user.dir")).append("\n");
        sb.append("\n");
        return sb.toString();
    }

    public String buildMemoryUsage() {
        final StringBuilder sb = new StringBuilder();
        MemoryUsage usage = memoryBean.getHeapMemoryUsage();
        MemoryUsage otherUsage = memoryBean.getNonHeapMemoryUsage();
        long init = usage.getInit();
        long max = usage.getMax();
        long used = usage.getUsed();
        long commit = usage.getCommitted();
        // getMax may return -1 when there is no limit, which gives a negative percentage. For
        // example, used 512 MB of max 1024 MB gives 50.00.
        float percentageMaxHeap = (used / (float) max) * 100;
        sb.append("Heap Memory:\n");
        sb.append("------------\n");
        sb.append(String.format("init/max: %s/%s\n", Formatter.getFileSizeString(Long.valueOf(init)), Formatter.getFileSizeString(Long.valueOf(max))));
        sb.append(String.format("used: %s (%.2f %% of max)\n", Formatter.getFileSizeString(Long.valueOf(used)), Float.valueOf(percentageMaxHeap)));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(Long.valueOf(commit))));

        init = otherUsage.getInit();
        max = otherUsage.getMax();
        used = otherUsage.getUsed();
        commit = otherUsage.getCommitted();
        // Non-heap max is often -1 (undefined), which makes this percentage negative.
        float percentageMaxOther = (used / (float) max) * 100;
        sb.append("\nNon-Heap Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("init/max: %s/%s\n", Formatter.getFileSizeString(Long.valueOf(init)), Formatter.getFileSizeString(Long.valueOf(max))));
        sb.append(String.format("used: %s (%.2f %% of max)\n", Formatter.getFileSizeString(Long.valueOf(used)), Float.valueOf(percentageMaxOther)));
        sb.append(String.format("commit: %s\n", Formatter.getFileSizeString(Long.valueOf(commit))));

        // This stays -1 only if the lookup below fails, and in that case the method returns early.
        long maxDirectMemory = -1;
        try {
            // The lookup is done by reflection because sun.misc.VM is internal. On newer JVMs the
            // class can be missing or unreachable, which leads to the catch block.
            Class<?> sunVM = Class.forName("sun.misc.VM");
            Method directMemMethod = sunVM.getMethod("maxDirectMemory");
            maxDirectMemory = (Long) directMemMethod.invoke(null, (Object[]) null);
        } catch (Exception e) {
            log.warn("Failed to find maxDirectMemory");
            sb.append("\n!! Error finding native memory info !!\n");
            // Returns early, so the Native Memory section and its trailing blank line are left
            // out.
            return sb.toString();
        }

        sb.append("\nNative Memory:\n");
        sb.append("----------------\n");
        sb.append(String.format("max: %s\n", Formatter.getFileSizeString(Long.valueOf(maxDirectMemory))));
        sb.append("\n");
        return sb.toString();
    }

    private String buildJVMInfo(final String jvmSearchParam) {
        final StringBuilder sb = new StringBuilder();
        sb.append("JVM Information:\n");
        sb.append("----------------\n");
        sb.append(String.format("JVM: %s %s %s\n", runtimeBean.getVmName(), runtimeBean.getVmVendor(), runtimeBean.getVmVersion()));
        if (jvmSearchParam != null) {
            sb.append("JVM parameters: ");
            // Matching is a case-insensitive substring test, so "xmx" matches "-Xmx2g".
            Collection<String> params = Collections2.filter(runtimeBean.getInputArguments(), new Predicate<String>() {
                @Override
                public boolean apply(final String param) {
                    return StringUtils.containsIgnoreCase(param, jvmSearchParam);
                }
            });
            // If no parameters match, "No Match" is shown instead of leaving the line blank.
            if (params.isEmpty()) {
                sb.append("No Match");
            } else {
                sb.append(Joiner.on(", ").join(params));
            }
        }
        return sb.toString();
    }
}
