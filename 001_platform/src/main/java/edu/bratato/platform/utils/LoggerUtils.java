/*
 * Helpers for changing logback levels and for turning single log lines into HTML for display. Each
 * coloring method first escapes HTML characters, then wraps the level word, the leading time and a
 * name segment in colored span tags. colorLog handles two line layouts, chosen by whether a
 * separator regex is given, and colorPythonLog handles lines separated by " - ".
 */
package edu.bratato.platform.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import org.slf4j.LoggerFactory;

public class LoggerUtils {

    public static String changeLogLevel(String loggerName,String level){
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The effective level is read before the change so the caller can restore it; it may be
        // inherited from a parent logger.
        String oldLevel=loggerContext.getLogger(loggerName).getEffectiveLevel().toString();
        // Level.toLevel falls back to DEBUG for a null or unrecognised name.
        loggerContext.getLogger(loggerName).setLevel(Level.toLevel(level));
        return oldLevel;
    }

    public static String colorLog(String line) {
        return colorLog(line,null);
    }

    public static String colorLog(String line,String regex) {
        // With no regex the line is treated as a system log, where level words stand between
        // spaces and the name ends at the first colon. With a regex, the level follows "]" and the
        // regex marks where the name ends.
        boolean isSysLog=true;
        if (regex!=null&&!regex.isEmpty()) {
            isSysLog=false;
        }
        // Escaping happens before any span is added so the inserted tags stay live HTML, and "&"
        // is replaced first so the entities produced by the later replacements are not escaped
        // again.
        line=line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
        //日志等级着色
        if (!isSysLog) {
            line=line.replace("] DEBUG ", "] <span style='color: blue;'>DEBUG</span> ");
            line=line.replace("] INFO ", "] <span style='color: green;'>INFO</span> ");
            line=line.replace("] WARN ", "] <span style='color: orange;'>WARN</span> ");
            line=line.replace("] ERROR ", "] <span style='color: red; font-weight: bold;'>ERROR</span> ");

            // A limit of two splits only at the first "[http-"; everything before it is colored as
            // the timestamp, and the marker is put back.
            String[] splitTime=line.split("\\[http-", 2);
            if (splitTime.length>=2) {
                String time="<span style='color: #9F5F9F;'>"+splitTime[0]+"</span>";
                StringBuilder sb=new StringBuilder();
                for (int i = 1; i < splitTime.length; i++) {
                    sb.append(splitTime[i]);
                }
                line=time+"[http-"+sb.toString();
            }
        }else {
            line=line.replace(" DEBUG ", " <span style='color: blue;'>DEBUG</span> ");
            line=line.replace(" INFO ", " <span style='color: green;'>INFO</span> ");
            line=line.replace(" WARN ", " <span style='color: orange;'>WARN</span> ");
            line=line.replace(" ERROR ", " <span style='color: red; font-weight: bold;'>ERROR</span> ");
        }
        //类名着色
        String[] split=line.split("]", 3);
        if (split.length>=2) {
            if (isSysLog) {
                String[] split1=split[1].split(":", 2);
                if (split1.length>=2) {
                    StringBuilder sb=new StringBuilder();
                    for (int i = 1; i < split1.length; i++) {
                        sb.append(split1[i]);
                    }
                    for (int i = 2; i < split.length; i++) {
                        sb.append("]").append(split[i]);
                    }
                    line=split[0]+"]<span style='color: #5F9F9F;'>"+split1[0]+"</span>:"+sb.toString();
                }
            }else {
                // regex is used as a pattern for the split but appended as literal text inside the
                // span, so the span shows the regex text itself, which equals the matched text
                // only when the pattern has no special characters.
                String[] split1=split[1].split(regex, 2);
                if (split1.length>=2) {
                    StringBuilder sb=new StringBuilder();
                    for (int i = 1; i < split1.length; i++) {
                        sb.append(split1[i]);
                    }
                    for (int i = 2; i < split.length; i++) {
                        sb.append("]").append(split[i]);
                    }
                    line=split[0]+"]<span style='color: #5F9F9F;'>"+split1[0]+regex+"</span>"+sb.toString();
                }
            }
        }
        return line;
    }

    public static String colorPythonLog(String line) {
        line=line.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll("\"", "&quot;");
        //日志等级着色
        line=line.replace(" - DEBUG - ", " - <span style='color: blue;'>DEBUG</span> - ");
        line=line.replace(" - INFO - ", " - <span style='color: green;'>INFO</span> - ");
        line=line.replace(" - WARNING - ", " - <span style='color: orange;'>WARNING</span> - ");
        line=line.replace(" - ERROR - ", " - <span style='color: red; font-weight: bold;'>ERROR</span> - ");

        // Example: "t - app - INFO - ok" splits into four parts; the first is wrapped as the time
        // and the rest are joined again with " - ". Lines with fewer than three parts get no time
        // coloring.
        String[] splitTime=line.split(" - ");
        if (splitTime.length>=3) {
            String time="<span style='color: #9F5F9F;'>"+splitTime[0]+"</span>";
            StringBuilder sb=new StringBuilder();
            for (int i = 1; i < splitTime.length; i++) {
                sb.append(splitTime[i]);
                if ((i+1)<splitTime.length) {
                    sb.append(" - ");
                }
            }
            line=time+" - "+sb.toString();
        }
        return line;
    }
}
