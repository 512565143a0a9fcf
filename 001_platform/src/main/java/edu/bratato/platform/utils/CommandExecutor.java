package edu.bratato.platform.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import edu.bratato.platform.exception.PlatformException;

/**
 * Runs external commands (the assemble.py scripts, pg tools, and _sh in server scripts).
 */
@Component
public class CommandExecutor {
    private static final Logger logger = LoggerFactory.getLogger(CommandExecutor.class);

    /**
     * Runs the command (program and arguments, no shell), waits for it to end and returns what
     * it wrote to stdout, lines joined by "\n" without a trailing newline. stderr goes to the
     * server's stderr. A command that cannot be started, or that exits with a non-zero code,
     * throws PlatformException.
     */
    public String exeCmd(String[] cmd) {
        ProcessBuilder builder = new ProcessBuilder(cmd);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        StringBuilder output = new StringBuilder();
        try {
            Process process = builder.start();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (output.length() > 0) {
                        output.append("\n");
                    }
                    output.append(line);
                }
            }
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                throw new PlatformException("命令" + String.join(" ", cmd) + "执行失败，退出码" + exitCode);
            }
        } catch (IOException e) {
            logger.error("command " + String.join(" ", cmd) + " failed", e);
            throw new PlatformException("命令执行失败: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PlatformException("命令执行被中断", e);
        }
        return output.toString();
    }
}
