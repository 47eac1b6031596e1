/*
 * Writes, but does not run, an upgrade script for the monitor, choosing its form by platform: a
 * PowerShell script on Windows, and a bash updateMaster.sh for Tomcat-hosted and for the remaining
 * installs. Each script detaches itself from whoever launched it, stops the monitor, moves the
 * scanned/rules directory aside and recreates it empty, unpacks the update .zip over the install,
 * starts the monitor again and renames the package, logging each step to an upgrade.log. The bash
 * variants also delete a fixed list of jar names from WEB-INF/lib before the restart. After
 * writing a bash script, the method removes files whose names start with e-monitor-master from
 * app/updateMaster. Any failure is swallowed, so a caller never learns whether a script was
 * produced.
 */
package weaver.monitor.rule.common.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.apache.commons.lang3.SystemUtils;

import weaver.monitor.common.RuntimeUtil;
import weaver.monitor.common.SystemSetting;
import weaver.monitor.config.AnsibleConfig;
import weaver.monitor.core.PlatformConfigHelper;

/**
 * Stateless holder for createShell. Nothing is cached between calls, so each call rebuilds the
 * script text from the current paths, settings and clock. Once a branch opens its writer, the
 * target file is rewritten from the start.
 */
public class MonitorUpgradeUtils {

    
    /**
     * Returns nothing and throws nothing. Every outcome is a side effect: the script file, the
     * cleanup in app/updateMaster, or the tomcatUpgrade setting. Exactly one branch runs per call,
     * tested in a fixed order: Windows first, then Tomcat, then everything else. The cmd directory
     * that receives the script must already exist, because FileWriter does not create parent
     * directories. If it is missing, its FileNotFoundException disappears into the catch at the
     * bottom and no script is left behind.
     */
    public static void createShell(){
        // Declared outside the try so the finally block can close whichever writer a branch
        // opened. It stays null when a branch throws before opening one, as the path-character
        // checks do, and finally then skips the close.
        BufferedWriter bw = null;
        // One try spans all branches. An IOException from writing, the IllegalArgumentException
        // from a path check and any runtime exception from the helper classes all land in the
        // empty catch at the bottom, and the method simply returns.
        try {
            // Read once, when the script is generated. The bash scripts bake the resulting string
            // into their rules backup name, so that suffix records when the script was written,
            // not when it ran. The PowerShell script does not use this value; it computes its own
            // stamp with Get-Date at run time.
            LocalDateTime currentDateTime = LocalDateTime.now(); // 获取当前日期和时间

            // 获取日期和时间的各个部分
            int year = currentDateTime.getYear();
            // getMonthValue is 1-based (January gives 1), unlike the 0-based Calendar month, so it
            // goes into the format string with no adjustment.
            int month = currentDateTime.getMonthValue();
            // Day of month, 1 to 31. The %02d in the format below pads single-digit days with a
            // leading zero so every field keeps a fixed width.
            int day = currentDateTime.getDayOfMonth();
            // Hour on the 24-hour clock, 0 to 23. Because no AM/PM marker is involved and each
            // field has a fixed width, stamps taken on the same day compare correctly as plain
            // strings.
            int hour = currentDateTime.getHour();
            int minute = currentDateTime.getMinute();
            // Seconds are the finest unit kept; nanoseconds are dropped. Two calls within the same
            // second therefore give the same stamp, and so the same rules_back_ name in their
            // scripts. With %04d%02d%02d%02d%02d%02d every field is zero-padded: hour 7, minute 5,
            // second 9 become 070509, and a four-digit year yields a 14-digit string in total.
            int second = currentDateTime.getSecond();

            // 组合成日期和时间部分的字符串
            String dateTimeStr = String.format("%04d%02d%02d%02d%02d%02d", year, month, day, hour, minute, second);
                // Tested before the Tomcat check, so a Windows host gets the PowerShell script
                // even when PlatformConfigHelper reports Tomcat. IS_OS_WINDOWS is a constant that
                // commons-lang3 derives from the os.name system property. This branch has no
                // cleanup loop and does not touch SystemSetting; it writes one file and returns.
                if (SystemUtils.IS_OS_WINDOWS) {
                    String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updatemaster.ps1");
                    // The writer opened next starts the file empty, replacing any older script. If
                    // the cmd folder is missing, FileWriter throws, the catch hides it, and no
                    // PowerShell script exists afterwards.
                    File file = new File(filePath);
                    // FileWriter 用来写入字符流
                    bw = new BufferedWriter(new FileWriter(file));
                    
                    bw.write("<#\n" +
                                            "# File: updatemaster.ps1\n" +
                                            "# Created Date: 2024-05-22\n" +
                                            "# Author: jdoe\n" +
                                            "# Contact: <jdoe@mail.example>\n" +
                                            "# Last Modified: Wednesday May 22nd 2024 9:49:25 am\n" +
                                            "# Copyright (c) 2024 Example Co\n" +
                                            "# It is never too late to be what you might have been.\n" +
                                            "# Dec:\n" +
                                            "# -----\n" +
                                            "# HISTORY:\n" +
                                            "# Date      \t By\tComments\n" +
                                            "# ----------\t---\t----------------------------------------------------------\n" +
                                            "#>\n" +
                                            "$scriptPath = $MyInvocation.MyCommand.Path\n" +
                                            "$workingDir = Split-Path -Path $PSScriptRoot -Parent\n" +
                                            "Set-Location $workingDir\n" +
                                            "$appRoot = '" + RuntimeUtil.getWebAppRootPath() + "'\n" +
                                            "$monitorRoot = Split-Path -Path $appRoot -Parent\n" +
                                            "$monitorRoot = Split-Path -Path $monitorRoot -Parent\n" +
                                            "$debugFile = '" + RuntimeUtil.getWebAppRootPath() + "/logs/upgrade.log'\n" +
                                            "if (-not (Test-Path -Path $debugFile)) { New-Item -Path $debugFile -ItemType File -Force | Out-Null }\n" +
                                            "function Write-DebugLog {\n" +
                                            "    param([string]$Message)\n" +
                                            "    Add-Content -Path $debugFile -Value ((Get-Date -Format 'yyyy-MM-dd HH:mm:ss') + ' ' + $Message)\n" +
                                            "}\n" +
                                            "Write-DebugLog '==== updateMaster start ===='\n" +
                                            "if (-not $env:EM_DETACHED) {\n" +
                                            "    $env:EM_DETACHED = '1'\n" +
                                            "    $argumentList = @('-NoProfile', '-ExecutionPolicy', 'Bypass', '-File', \"`\"$scriptPath`\"\")\n" +
                                            "    Write-DebugLog '[STEP] start detached powershell process'\n" +
                                            "    Start-Process -FilePath 'powershell.exe' -ArgumentList $argumentList -WorkingDirectory $workingDir -WindowStyle Hidden\n" +
                                            "    Start-Sleep -Seconds 2\n" +
                                            "    exit 0\n" +
                                            "}\n" +
                                            "Write-DebugLog '[STEP] detached process entered'\n" +
                                            "# Find the first .zip file in the app/updateMaster directory\n" +
                                            "Write-DebugLog '[STEP] locating zip package'\n" +
                                            "$updateMasterDir = Join-Path $appRoot 'updateMaster'\n" +
                                            "$legacyUpdateMasterDir = Join-Path $appRoot 'app/updateMaster'\n" +
                                            "$name = $null\n" +
                                            "if (Test-Path -Path $updateMasterDir) {\n" +
                                            "    $name = Get-ChildItem -Path $updateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
                                            "}\n" +
                                            "if ($null -eq $name -and (Test-Path -Path $legacyUpdateMasterDir)) {\n" +
                                            "    $name = Get-ChildItem -Path $legacyUpdateMasterDir -Filter \"*.zip\" | Where-Object { $_.Extension -eq '.zip' } | Sort-Object LastWriteTime -Descending | Select-Object -First 1\n" +
                                            "}\n" +
                                            "if ($null -eq $name) {\n" +
                                            "    Write-DebugLog ('[ERROR] no zip package found, checked: ' + $updateMasterDir + ' ; ' + $legacyUpdateMasterDir)\n" +
                                            "    exit 1\n" +
                                            "}\n" +
                                            "Write-DebugLog ('[STEP] found zip: ' + $name.FullName)\n" +
                                            "$processes = Get-Process\n" +
                                            "\n" +
                                            "# Filter processes that have 'e-monitor' in their path\n" +
                                            "$eMonitorProcesses = @()\n" +
                                            "\n" +
                                            "foreach ($process in $processes) {\n" +
                                            "    try {\n" +
                                            "        # Get the process path\n" +
                                            "        $processPath = $process.Path\n" +
                                            "    }\n" +
                                            "    catch {\n" +
                                            "        # If the path property is not accessible, continue to the next process\n" +
                                            "        continue\n" +
                                            "    }\n" +
                                            "\n" +
                                            "    # Check if the path contains 'e-monitor'\n" +
                                            "    if ($processPath -like '*e-monitor*') {\n" +
                                            "        $eMonitorProcesses += $process\n" +
                                            "    }\n" +
                                            "}\n" +
                                            "\n" +
                                            "# Output the filtered processes\n" +
                                            "\n" +
                                            "\n" +
                                            "try {\n" +
                                            "    Write-DebugLog '[STEP] stopping service weaver_emonitor'\n" +
                                            "    Stop-Service weaver_emonitor -Force -NoWait 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "    foreach ($process in $eMonitorProcesses) {\n" +
                                            "        Write-DebugLog ('[STEP] stopping process: ' + $process.Name + ' (' + $process.Id + ')')\n" +
                                            "        Stop-Process  $($process.Id) -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "        Write-DebugLog '----------'\n" +
                                            "    }\n" +
                                            "    Write-DebugLog '[STEP] stop commands submitted'\n" +
                                            "}\n" +
                                            "catch {\n" +
                                            "    Write-DebugLog ('[WARN] stop service/process failed: ' + $_.Exception.Message)\n" +
                                            "}\n" +
                                            "# Run the stop.sh script\n" +
                                            "\n" +
                                            "\n" +
                                            "# Wait for 6 seconds\n" +
                                            "Write-DebugLog '[STEP] sleep 6s waiting for stop'\n" +
                                            "Start-Sleep -Seconds 6\n" +
                                            "\n" +
                                            "# Append the name of the zip file to debug.txt\n" +
                                            "$name | Out-File -Append -FilePath $debugFile\n" +
                                            "\n" +
                                            "# Unzip the file into the parent directory and append the output to debug.txt\n" +
                                            "Write-DebugLog '[STEP] expand archive to parent directory'\n" +
                                            "Write-DebugLog ('[STEP] expand target: ' + $monitorRoot)\n" +
                                            "Expand-Archive -Path $name.FullName -DestinationPath $monitorRoot -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "Write-DebugLog '[STEP] expand archive finished'\n" +
                                            "\n" +
                                            "# Wait for 3 seconds\n" +
                                            "Write-DebugLog '[STEP] sleep 3s after expand archive'\n" +
                                            "Start-Sleep -Seconds 3\n" +
                                            "\n" +
                                            "# Move the rules directory to a backup location with timestamp\n" +
                                            "$timestamp = Get-Date -Format \"yyyyMMddHHmmss\"\n" +
                                            "Write-DebugLog ('[STEP] backup rules dir to app/scanned/rules_back_' + $timestamp)\n" +
                                            "Move-Item -Path (Join-Path $appRoot 'scanned/rules') -Destination (Join-Path $appRoot ('scanned/rules_back_' + $timestamp)) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "\n" +
                                            "# Wait for 3 seconds\n" +
                                            "Write-DebugLog '[STEP] sleep 3s after backup rules dir'\n" +
                                            "Start-Sleep -Seconds 3\n" +
                                            "\n" +
                                            "# Create a new rules directory\n" +
                                            "Write-DebugLog '[STEP] create rules directory'\n" +
                                            "New-Item -Path (Join-Path $appRoot 'scanned/rules') -ItemType Directory -Force 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "\n" +
                                            "\n" +
                                            "try {\n" +
                                            "    Write-DebugLog '[STEP] starting service weaver_emonitor'\n" +
                                            "    Start-Service weaver_emonitor 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "    Write-DebugLog '[STEP] start service command submitted'\n" +
                                            "}\n" +
                                            "catch {\n" +
                                            "    Write-DebugLog ('[WARN] start service failed: ' + $_.Exception.Message)\n" +
                                            "}\n" +
                                            "\n" +
                                            "\n" +
                                            "# Rename the zip file by appending \"_1\" to its name\n" +
                                            "Write-DebugLog '[STEP] rename zip package'\n" +
                                            "Rename-Item -Path $name.FullName -NewName ($name.FullName + \"_$timestamp\") 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "\n" +
                                            "# Set permissions for the cmd directory\n" +
                                            "Write-DebugLog '[STEP] grant permissions to app/cmd'\n" +
                                            "icacls (Join-Path $appRoot 'cmd') /grant Everyone:(OI)(CI)(RX) 2>&1 | Out-File -Append -FilePath $debugFile\n" +
                                            "Write-DebugLog '[DONE] updateMaster finished'\n");
    
                    // After a 6-second wait, the script text expands the zip with -Force into the
                    // folder two parents above appRoot (D:\x\y\z gives D:\x). It then moves
                    // scanned\rules to rules_back_ plus its run-time stamp and recreates the
                    // folder, starts weaver_emonitor, appends _ plus that same stamp to the zip
                    // name, and grants Everyone read/execute on cmd. flush hands the buffered text
                    // to the file.
                    bw.flush();
                    // Closing here, and not only in finally, releases the file before the method
                    // returns. The close in finally then has no effect, since closing an already
                    // closed BufferedWriter does nothing.
                    bw.close();
                    
                } else if (PlatformConfigHelper.isTomcat()) {
                    // The root is screened because the bash text pastes it unquoted into mv, mkdir
                    // and chmod commands. There a space would split one path into two arguments,
                    // and ;, | or & would end or chain the command line.
                    String webAppRoot = RuntimeUtil.getWebAppRootPath();
                    // 验证路径是否包含可能导致命令注入的字符
                    if (webAppRoot.matches(".*[;|&\\s].*")) {
                        // matches must fit the whole string, hence the leading and trailing .*:
                        // /opt/em/app passes, while /opt/e m/app fails on the space. The throw
                        // comes before any writer is opened, so an existing script is left as it
                        // was, and the outer catch returns quietly.
                        throw new IllegalArgumentException("路径包含非法字符！");
                    }
                    // Chooses between two nearly identical bash scripts. While the setting is
                    // anything but "1" (including absent, since equals on the literal is false for
                    // null), the else branch runs. That branch also unpacks lib_tomcat.zip and
                    // ends by storing "1". From then on, calls take this branch, whose script
                    // skips the lib_tomcat.zip step.
                    if("1".equals(SystemSetting.getProperty("tomcatUpgrade"))){
                        // Both Tomcat sub-branches write the same cmd/updateMaster.sh, so
                        // whichever ran last decides the script on disk. The name matters: the
                        // script re-launches itself as script_dir/updateMaster.sh, so renaming the
                        // file here without changing that line inside the text would make the
                        // detach step start a file that does not exist.
                        String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
                        // Same path as built just above. Nothing checks that cmd exists; the
                        // FileWriter on the next line is where a missing folder surfaces, as an
                        // exception the outer catch absorbs.
                        File file = new File(filePath);
                        // Opening the writer truncates any previous script. From this point an
                        // exception can leave an empty or partial file, which finally still
                        // closes.
                        bw = new BufferedWriter(new FileWriter(file));
                        
                        // The stop script is picked at generation time, by whether
                        // stopMonitorUpgrade.sh exists in the monitor directory, with stop.sh as
                        // the fallback. If that file appears or vanishes later, the script still
                        // uses the name chosen here. The script chmods it by absolute path but
                        // runs it as ./name, so the script's working directory must be that
                        // monitor directory.
                        String stopShell = new File(RuntimeUtil.getMonitorPath(), "stopMonitorUpgrade.sh").exists() ? "stopMonitorUpgrade.sh" : "stop.sh";
                        // All output goes to logs/upgrade.log under the monitor path through exec.
                        // On the first run EM_DETACHED is unset: the script exports it,
                        // re-launches the same file through nohup setsid with stdin from
                        // /dev/null, sleeps 2 seconds and exits 0. The caller returns while the
                        // new session, which inherits the variable, does the work. That copy
                        // ignores TERM, HUP, INT and QUIT so the stop it fires cannot end it. It
                        // runs the stop script in a background subshell, then finds the package
                        // with find app/updateMaster, a path relative to the working directory.
                        bw.write("#!/bin/bash\n" +
                        "timestamp=$(date '+%F %T')\n" +
                        "echo \"==== ${timestamp} updateMaster ====\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "exec >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1\n" +
                        "if [ -z \"$EM_DETACHED\" ]; then\n" +
                        "  export EM_DETACHED=1\n" +
                        "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                        "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 &\n" +
                        "  sleep 2\n" +
                        "  exit 0\n" +
                        "fi\n" +
                        "# Ignore termination signals so stop.sh cannot kill this script\n" +
                        "trap '' TERM HUP INT QUIT\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod " + stopShell + "\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/" + stopShell + "\n" +
                        "echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "( ./" + stopShell + " >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 & )\n" +
                        "echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "name=$(find app/updateMaster -name \"*.zip\")\n" +
                        "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + "\n" +
                        "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n" +
                        "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "sleep 15s\n" +
                        "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "unzip -o ${name}  -d  ../\n" +
                        "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "sleep 3s\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/" + stopShell + "\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/startMonitorUpgrade.sh\n" +
                        "chmod 755 " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                        "chmod 755 " + RuntimeUtil.getMonitorPath() + "/start.sh\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                        "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                        "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                        "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                        "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                        "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                        "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                        "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                        "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                        "  -name \"commons-io-2.19.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"commons-io-2.5.jar\" -o \\\n" +
                        "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                        "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                        "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                        "  -name \"commons-net-3.3.jar\" -o \\\n" +
                        "  -name \"commons-net-3.6.jar\" -o \\\n" +
                        "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                        "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                        "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                        "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                        "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                        "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                        "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                        "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                        "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                        "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                        "  -name \"jna-5.10.0.jar\" -o \\\n" +
                        "  -name \"jna-5.13.0.jar\" -o \\\n" +
                        "  -name \"jna-5.5.0.jar\" -o \\\n" +
                        "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                        "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                        "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                        "  -name \"jsch-0.1.72.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"json-20230227.jar\" -o \\\n" +
                        "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                        "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                        "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
                        "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                        "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                        "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                        "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                        "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                        "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                        "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                        "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                        "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                        "  -name \"okio-1.14.0.jar\" -o \\\n" +
                        "  -name \"okio-1.14.1.jar\" -o \\\n" +
                        "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                        "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                        "  -name \"postgresql.jar\" -o \\\n" +
                        "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                        "  -name \"sigar-1.6.4.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                        "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                        "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                        "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                        "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                        "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                        "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                        "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                        "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                        "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                        "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-web-5.3.39.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                        "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                        "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                        "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                        "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete \n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                        "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                        "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                        "  -name \"poi-4.1.2.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                        "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                        "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                        "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"druid-1.2.6.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                        "  -name \"druid-1.2.23.jar\" -o \\\n" +
                        "  -name \"okio-1.17.6.jar\" -o \\\n" +
                        "  -name \"fastjson-1.2.83.jar\" -o \\\n" +
                        "  -name \"fastjson-1.2.74.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                        "  \\) \\\n" +
                        "  -delete \n" +
                        "echo \"[$(date '+%F %T')] [STEP] start\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "./startMonitorUpgrade.sh\n" +
                        "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mv ${name} ${name}_1\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n" +
                        "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n");
        
                        // The remaining script steps run in this order. First, scanned/rules is
                        // renamed to rules_back_ plus the generation stamp, and an empty one is
                        // created. Then it sleeps 15 seconds so the background stop can finish,
                        // runs unzip -o on the package into the parent of the working directory,
                        // sleeps 3 seconds and makes the start and stop scripts executable. Next,
                        // each listed jar is deleted from WEB-INF/lib; find skips names that are
                        // absent. Finally ./startMonitorUpgrade.sh runs in the foreground, the
                        // package is renamed to name_1 and cmd is chmodded. flush then writes it
                        // all out.
                        bw.flush();
                        // Closed before the cleanup below, so the script is complete on disk even
                        // if that cleanup throws. The later close in finally then has no effect.
                        bw.close();
                        // The cleanup folder is based on E_MONITOR_ROOT_PATH, not on the web app
                        // root used for the script. listFiles returns null when the folder is
                        // missing or unreadable. The for-each then throws a NullPointerException,
                        // which the outer catch hides after the script is already written. Only
                        // names starting with e-monitor-master are removed, and the boolean from
                        // delete is ignored, so a file that cannot be deleted stays without
                        // notice.
                        File folder = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                        // 获取指定文件夹内的所有文件
                        File[] files = folder.listFiles();
                        // 遍历所有文件
                        for (File file1 : files) {
                            // 如果文件名以 "e-monitor-master" 开头
                            if (file1.getName().startsWith("e-monitor-master")) {
                                // 删除文件
                                file1.delete();
                            }
                        }
                    }else{
                        // First-run variant. It has the same target file and the same sequence as
                        // the branch above, plus the lib_tomcat.zip unpack, and it finishes by
                        // recording tomcatUpgrade as "1".
                        String filePath = String.format("%s%s%s%s%s", RuntimeUtil.getWebAppRootPath(), File.separator, "cmd", File.separator, "updateMaster.sh");
                        // Same target as the other Tomcat sub-branch, so this script replaces
                        // whatever that one last wrote.
                        File file = new File(filePath);
                        // Truncates any previous script; if cmd is missing, the exception ends the
                        // call before any text or cleanup and before the flag is stored.
                        bw = new BufferedWriter(new FileWriter(file));
                        // Picked at generation time, as in the other sub-branch. The script's
                        // chmod uses this name by absolute path under the monitor directory, and
                        // the background stop runs it as ./name relative to the working directory.
                        String stopShell = new File(RuntimeUtil.getMonitorPath(), "stopMonitorUpgrade.sh").exists() ? "stopMonitorUpgrade.sh" : "stop.sh";
                        // Differs from the other Tomcat script in one step. After the main unzip
                        // and its 3-second pause, it runs unzip -o lib_tomcat.zip. That name is
                        // relative to the working directory, so the archive is looked up there,
                        // and with no -d it extracts into that same directory. The chmod of
                        // startMonitorUpgrade.sh comes before the stop script's chmod here; both
                        // finish before the jar deletion begins, so the order does not change the
                        // outcome.
                        bw.write("#!/bin/bash\n" +
                        "timestamp=$(date '+%F %T')\n" +
                        "echo \"==== ${timestamp} updateMaster ====\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "exec >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1\n" +
                        "if [ -z \"$EM_DETACHED\" ]; then\n" +
                        "  export EM_DETACHED=1\n" +
                        "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                        "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 &\n" +
                        "  sleep 2\n" +
                        "  exit 0\n" +
                        "fi\n" +
                        "# Ignore termination signals so stop.sh cannot kill this script\n" +
                        "trap '' TERM HUP INT QUIT\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/" + stopShell + "\n" +
                        "echo \"[$(date '+%F %T')] [STEP] stop start (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "( ./" + stopShell + " >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log 2>&1 & )\n" +
                        "echo \"[$(date '+%F %T')] [STEP] stop triggered (async)\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "name=$(find app/updateMaster -name \"*.zip\")\n" +
                        "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mv " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules_back_" + dateTimeStr + "\n" +
                        "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mkdir " + RuntimeUtil.getWebAppRootPath() + "/scanned/rules\n" +
                        "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "sleep 15s\n" +
                        "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "unzip -o ${name}  -d  ../\n" +
                        "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "sleep 3s\n" +
                        "echo \"[$(date '+%F %T')] [STEP] unzip lib_tomcat.zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "unzip -o lib_tomcat.zip\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod start.sh stop.sh\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/startMonitorUpgrade.sh\n" +
                        "chmod 755 -R " + RuntimeUtil.getMonitorPath() + "/" + stopShell + "\n" +
                        "chmod 755 " + RuntimeUtil.getMonitorPath() + "/stop.sh\n" +
                        "chmod 755 " + RuntimeUtil.getMonitorPath() + "/start.sh\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                        "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                        "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                        "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                        "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                        "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                        "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                        "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                        "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                        "  -name \"commons-io-2.19.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"commons-io-2.5.jar\" -o \\\n" +
                        "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                        "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                        "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                        "  -name \"commons-net-3.3.jar\" -o \\\n" +
                        "  -name \"commons-net-3.6.jar\" -o \\\n" +
                        "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                        "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                        "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                        "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                        "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                        "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                        "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                        "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                        "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                        "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                        "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                        "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                        "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                        "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                        "  -name \"jna-5.10.0.jar\" -o \\\n" +
                        "  -name \"jna-5.13.0.jar\" -o \\\n" +
                        "  -name \"jna-5.5.0.jar\" -o \\\n" +
                        "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                        "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                        "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                        "  -name \"jsch-0.1.72.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"json-20230227.jar\" -o \\\n" +
                        "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                        "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                        "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
                        "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                        "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                        "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                        "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                        "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                        "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                        "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                        "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                        "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                        "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                        "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                        "  -name \"okio-1.14.0.jar\" -o \\\n" +
                        "  -name \"okio-1.14.1.jar\" -o \\\n" +
                        "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                        "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                        "  -name \"postgresql.jar\" -o \\\n" +
                        "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                        "  -name \"sigar-1.6.4.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                        "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                        "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                        "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                        "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                        "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                        "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                        "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                        "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                        "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                        "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                        "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                        "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-web-5.3.39.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                        "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                        "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                        "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                        "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                        "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                        "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                        "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                        "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                        "  \\) \\\n" +
                        "  -delete \n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                        "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                        "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                        "  -name \"poi-4.1.2.jar\" -o \\\n" +
                        "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                        "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                        "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                        "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                        "  \\) \\\n" +
                        "  -delete\n" +
                        "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                        "  \\( \\\n" +
                        "  -name \"druid-1.2.6.jar\" -o \\\n" +
                        "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                        "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                        "  -name \"druid-1.2.23.jar\" -o \\\n" +
                        "  -name \"okio-1.17.6.jar\" -o \\\n" +
                        "  -name \"fastjson-1.2.83.jar\" -o \\\n" +
                        "  -name \"fastjson-1.2.74.jar\" -o \\\n" +
                        "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                        "  \\) \\\n" +
                        "  -delete \n" +
                        "echo \"[$(date '+%F %T')] [STEP] start\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "./startMonitorUpgrade.sh\n" +
                        "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "mv ${name} ${name}_1\n" +
                        "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n" +
                        "chmod 755 -R " + RuntimeUtil.getWebAppRootPath() + "/cmd\n" +
                        "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + RuntimeUtil.getMonitorPath() + "/logs/upgrade.log\n");
        
                        // Writes the complete script text to the file; flush comes before the
                        // explicit close, as in the other branch.
                        bw.flush();
                        // Closed before the cleanup loop, so the script is intact on disk even if
                        // the loop throws.
                        bw.close();
                        // Same cleanup as in the other Tomcat sub-branch, relative to
                        // E_MONITOR_ROOT_PATH rather than the web app root. A missing folder makes
                        // listFiles return null and the loop throw. That exception skips the flag
                        // update below.
                        File folder = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                        // 获取指定文件夹内的所有文件
                        File[] files = folder.listFiles();
                        // 遍历所有文件
                        for (File file1 : files) {
                            // 如果文件名以 "e-monitor-master" 开头
                            if (file1.getName().startsWith("e-monitor-master")) {
                                // 删除文件
                                file1.delete();
                            }
                        }
                        // Reached only after both the script and the cleanup succeed. If anything
                        // above threw, the flag stays unset and the next call writes the first-run
                        // script again, lib_tomcat.zip step included. Once SystemSetting returns
                        // "1", later calls take the branch above.
                        SystemSetting.setProperty("tomcatUpgrade","1");
                    }
                    
                } else {
                    // Non-Windows, non-Tomcat installs use E_MONITOR_ROOT_PATH as the base for the
                    // script, the log, the rules folder and the package. The screen below applies
                    // to that value, which the script pastes unquoted into mv, mkdir and chmod.
                    // The find commands in this script still use RuntimeUtil.getWebAppRootPath()
                    // for WEB-INF/lib, but always inside double quotes.
                    String webAppRoot = AnsibleConfig.E_MONITOR_ROOT_PATH;
                    // 验证路径是否包含可能导致命令注入的字符
                    if (webAppRoot.matches(".*[;|&\\s].*")) {
                        // Thrown before the writer is opened, so an existing script stays
                        // untouched. The outer catch swallows the exception and no cleanup runs.
                        throw new IllegalArgumentException("路径包含非法字符！");
                    }
                    // Builds <root>/app/cmd/updateMaster.sh: a root of /opt/em gives
                    // /opt/em/app/cmd/updateMaster.sh. The root is joined with a literal "/app",
                    // and the other pieces with File.separator, which is "/" on Unix-like systems.
                    String filePath = String.format("%s%s%s%s%s", AnsibleConfig.E_MONITOR_ROOT_PATH + "/app", File.separator, "cmd", File.separator, "updateMaster.sh");
                    File file = new File(filePath);
                    
                    // monitorMidPath is pasted directly in front of stopMonitor.sh and
                    // startMonitor.sh with nothing added between them, so it has to carry its own
                    // trailing separator. A prefix of /opt/em/bin/ makes the script run
                    // /opt/em/bin/stopMonitor.sh.
                    String monitorMidPath = PlatformConfigHelper.monitorMidPath;
                    // Opening the writer empties the target. FileWriter throws if app/cmd under
                    // the root is missing, and the call then ends in the outer catch with no
                    // script and no cleanup.
                    bw = new BufferedWriter(new FileWriter(file));
                    
                    // Same detach, stop, backup, unzip and jar-deletion sequence as the Tomcat
                    // scripts, with three differences. The stop uses stopMonitor.sh through
                    // monitorMidPath, in a background subshell. No start or stop script is
                    // chmodded. startMonitor.sh runs in a foreground subshell, so the rename of
                    // the package to name_1 and the chmod of app/cmd wait until it returns. Logs
                    // go to logs/upgrade.log under E_MONITOR_ROOT_PATH, and the rules backup lands
                    // in that root's app/scanned folder.
                    bw.write("#!/bin/bash\n" +
                    "timestamp=$(date '+%F %T')\n" +
                    "echo \"==== ${timestamp} updateMaster ====\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "exec >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1\n" +
                    "if [ -z \"$EM_DETACHED\" ]; then\n" +
                    "  export EM_DETACHED=1\n" +
                    "  script_dir=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n" +
                    "  nohup setsid bash \"${script_dir}/updateMaster.sh\" \"$@\" </dev/null >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1 &\n" +
                    "  sleep 2\n" +
                    "  exit 0\n" +
                    "fi\n" +
                    "# Ignore termination signals so stopMonitor cannot kill this script\n" +
                    "trap '' TERM HUP INT QUIT\n" +
                    "echo \"[$(date '+%F %T')] [STEP] stopMonitor start\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "( " + monitorMidPath + "stopMonitor.sh >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log 2>&1 & )\n" +
                    "echo \"[$(date '+%F %T')] [STEP] stopMonitor triggered (async)\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "name=$(find app/updateMaster -name \"*.zip\")\n" +
                    "echo \"[$(date '+%F %T')] [STEP] found zip: ${name}\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "echo \"[$(date '+%F %T')] [STEP] backup rules dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "mv " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules_back_" + dateTimeStr + "\n" +
                    "echo \"[$(date '+%F %T')] [STEP] mkdir rules dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "mkdir " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/scanned/rules\n" +
                    "echo \"[$(date '+%F %T')] [STEP] sleep 15s waiting for stop\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "sleep 15s\n" +
                    "echo \"[$(date '+%F %T')] [STEP] unzip ${name}\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "unzip -o ${name} -d ../\n" +
                    "echo \"[$(date '+%F %T')] [STEP] unzip done, sleep 3s\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "sleep 3s\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"amqp-client-5.9.0.jar\" -o \\\n" +
                    "  -name \"c3p0-0.9.1.1.jar\" -o \\\n" +
                    "  -name \"c3p0-0.9.5.5.jar\" -o \\\n" +
                    "  -name \"commons-collections-3.2.1.jar\" -o \\\n" +
                    "  -name \"commons-compress-1.21.jar\" -o \\\n" +
                    "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                    "  -name \"commons-configuration-1.10.jar\" -o \\\n" +
                    "  -name \"commons-fileupload-1.3.3.jar\" -o \\\n" +
                    "  -name \"commons-io-2.11.0.jar\" -o \\\n" +
                    "  -name \"commons-io-2.19.0.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"commons-io-2.5.jar\" -o \\\n" +
                    "  -name \"commons-lang-2.6.jar\" -o \\\n" +
                    "  -name \"commons-lang3-3.11.jar\" -o \\\n" +
                    "  -name \"commons-lang3-3.9.jar\" -o \\\n" +
                    "  -name \"commons-net-3.3.jar\" -o \\\n" +
                    "  -name \"commons-net-3.6.jar\" -o \\\n" +
                    "  -name \"dom4j-1.6.1.jar\" -o \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-1.0.0.jar\" -o \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-2.1.9.jar\" -o \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-2.2.11.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-2.2.3.jar\" -o \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-2.2.5.jar\" -o \\\n" +
                    "  -name \"e10-allinone-api-configcommentparser-2.2.6.jar\" -o \\\n" +
                    "  -name \"elasticsearch-7.10.2.jar\" -o \\\n" +
                    "  -name \"elasticsearch-rest-client-7.10.2.jar\" -o \\\n" +
                    "  -name \"fileupload-1.2.2..jar\" -o \\\n" +
                    "  -name \"guava-25.0-jre.jar\" -o \\\n" +
                    "  -name \"jackson-annotations-2.11.0.jar\" -o \\\n" +
                    "  -name \"jackson-annotations-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-core-2.11.0.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"jackson-core-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-databind-2.11.0.jar\" -o \\\n" +
                    "  -name \"jackson-databind-2.15.3.jar\" -o \\\n" +
                    "  -name \"jackson-databind-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-cbor-2.10.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-cbor-2.13.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-cbor-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-smile-2.10.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-smile-2.13.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-xml-2.18.0.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"jackson-dataformat-yaml-2.10.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-yaml-2.13.4.jar\" -o \\\n" +
                    "  -name \"jackson-dataformat-yaml-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-datatype-jdk8-2.11.4.jar\" -o \\\n" +
                    "  -name \"jackson-datatype-jdk8-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-datatype-jsr310-2.11.4.jar\" -o \\\n" +
                    "  -name \"jackson-datatype-jsr310-2.18.0.jar\" -o \\\n" +
                    "  -name \"jackson-module-parameter-names-2.11.4.jar\" -o \\\n" +
                    "  -name \"jackson-module-parameter-names-2.18.0.jar\" -o \\\n" +
                    "  -name \"jakarta.el-3.0.3.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"Java-WebSocket-1.3.5.jar\" -o \\\n" +
                    "  -name \"jedis-2.8.0.jar\" -o \\\n" +
                    "  -name \"jjwt-0.9.0.jar\" -o \\\n" +
                    "  -name \"jna-5.10.0.jar\" -o \\\n" +
                    "  -name \"jna-5.13.0.jar\" -o \\\n" +
                    "  -name \"jna-5.5.0.jar\" -o \\\n" +
                    "  -name \"jna-platform-5.10.0.jar\" -o \\\n" +
                    "  -name \"jose4j-0.9.2.jar\" -o \\\n" +
                    "  -name \"jsch-0.1.55.jar\" -o \\\n" +
                    "  -name \"jsch-0.1.72.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"json-20230227.jar\" -o \\\n" +
                    "  -name \"kafka-clients-2.4.1.jar\" -o \\\n" +
                    "  -name \"kotlin-stdlib-1.4.20.jar\" -o \\\n" +
                    "  -name \"log4j-1.2.14.jar\" -o \\\n" +
                    "  -name \"log4j-api-2.17.0.jar\" -o \\\n" +
                    "  -name \"log4j-api-2.17.1.jar\" -o \\\n" +
                    "  -name \"log4j-api-2.18.0.jar\" -o \\\n" +
                    "  -name \"log4j-core-2.17.0.jar\" -o \\\n" +
                    "  -name \"log4j-core-2.17.1.jar\" -o \\\n" +
                    "  -name \"mongo-java-driver-3.0.4.jar\" -o \\\n" +
                    "  -name \"mssql-jdbc-9.1.1.jre8-preview.jar\" -o \\\n" +
                    "  -name \"mybatis-plus-core-3.5.1.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"mysql-connector-java-5.1.47.jar\" -o \\\n" +
                    "  -name \"nacos-api-1.4.2.jar\" -o \\\n" +
                    "  -name \"nacos-client-1.4.2.jar\" -o \\\n" +
                    "  -name \"nacos-client-1.4.2.weaver.20230626.jar\" -o \\\n" +
                    "  -name \"nacos-client-1.4.2.weaver.20231208.jar\" -o \\\n" +
                    "  -name \"nacos-client-2.3.3.weaver.20240299.jar\" -o \\\n" +
                    "  -name \"nacos-client-2.4.1.weaver.20240299.jar\" -o \\\n" +
                    "  -name \"nacos-common-1.4.2.jar\" -o \\\n" +
                    "  -name \"nacos-common-1.4.8.jar\" -o \\\n" +
                    "  -name \"oceanbase-client-2.4.0.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"okhttp-3.10.0.jar\" -o \\\n" +
                    "  -name \"okhttp-3.12.13.jar\" -o \\\n" +
                    "  -name \"okio-1.14.0.jar\" -o \\\n" +
                    "  -name \"okio-1.14.1.jar\" -o \\\n" +
                    "  -name \"oshi-core-6.1.4.jar\" -o \\\n" +
                    "  -name \"poi-ooxml-4.1.2.jar\" -o \\\n" +
                    "  -name \"poi-ooxml-5.4.0.jar\" -o \\\n" +
                    "  -name \"postgresql-42.5.5.jar\" -o \\\n" +
                    "  -name \"postgresql.jar\" -o \\\n" +
                    "  -name \"protobuf-java-3.21.12.jar\" -o \\\n" +
                    "  -name \"sigar-1.6.4.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"sigar-x86-winnt.lib\" -o \\\n" +
                    "  -name \"slf4j-api-1.7.25.jar\" -o \\\n" +
                    "  -name \"slf4j-api-1.7.30.jar\" -o \\\n" +
                    "  -name \"snakeyaml-1.26.jar\" -o \\\n" +
                    "  -name \"snappy-java-1.1.7.3.jar\" -o \\\n" +
                    "  -name \"spring-aop-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-aop-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-aop-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-aspects-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-aspects-5.3.27.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"spring-aspects-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-beans-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-beans-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-beans-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-boot-actuator-autoconfigure-2.5.15.jar\" -o \\\n" +
                    "  -name \"spring-boot-autoconfigure-2.5.15.jar\" -o \\\n" +
                    "  -name \"spring-context-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-context-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-context-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-context-support-5.3.27.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"spring-core-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-core-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-core-5.3.40.weaver202401218.jar\" -o \\\n" +
                    "  -name \"spring-core-5.3.41.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-expression-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-expression-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-expression-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-jdbc-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-jdbc-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-jdbc-5.3.39.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"spring-messaging-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-messaging-5.3.3.jar\" -o \\\n" +
                    "  -name \"spring-security-config-4.2.3.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-security-config-5.6.4.jar\" -o \\\n" +
                    "  -name \"spring-security-core-4.2.3.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-security-core-5.6.4.jar\" -o \\\n" +
                    "  -name \"spring-security-core-5.7.12.jar\" -o \\\n" +
                    "  -name \"spring-security-core-5.7.14.jar\" -o \\\n" +
                    "  -name \"spring-security-core-5.7.16-weaver20250609.jar\" -o \\\n" +
                    "  -name \"spring-security-crypto-5.6.4.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"spring-security-web-4.2.3.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-security-web-5.6.4.jar\" -o \\\n" +
                    "  -name \"spring-security-web-5.7.10.jar\" -o \\\n" +
                    "  -name \"spring-security-web-5.7.8.jar\" -o \\\n" +
                    "  -name \"spring-tx-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-tx-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-tx-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-web-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-web-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-web-5.3.39.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"spring-webmvc-4.3.29.RELEASE.jar\" -o \\\n" +
                    "  -name \"spring-webmvc-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-websocket-5.3.27.jar\" -o \\\n" +
                    "  -name \"spring-websocket-5.3.39.jar\" -o \\\n" +
                    "  -name \"spring-websocket-5.3.3.jar\" -o \\\n" +
                    "  -name \"tika-core-2.9.2.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.14.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.18.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.19.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.21.0.RELEASE.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.24.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.25.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.26.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.30.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"weaver-framework-configcenter-sdk-2.35.0.RELEASE.jar\" -o \\\n" +
                    "  -name \"zip4j-2.10.0.jar\" -o \\\n" +
                    "  -name \"zt-zip-1.9.jar\" -o \\\n" +
                    "  -name \"spring-core-5.3.42.weaver20250327.jar\" -o \\\n" +
                    "  -name \"spring-core-5.3.39.jar\" -o \\\n" +
                    "  -name \"commons-fileupload-1.5.jar\" -o \\\n" +
                    "  -name \"spring-boot-actuator-2.5.15.jar\" \\\n" +
                    "  \\) \\\n" +
                    "  -delete \n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"commons-compress-1.21-jar.weaver.20241262.jar\" -o \\\n" +
                    "  -name \"easyexcel-core-3.2.1.jar\" -o \\\n" +
                    "  -name \"easyexcel-support-3.2.1.jar\" -o \\\n" +
                    "  -name \"poi-4.1.2.jar\" -o \\\n" +
                    "  -name \"poi-ooxml-schemas-4.1.2.jar\" -o \\\n" +
                    "  -name \"xmlbeans-3.1.0.jar\" -o \\\n" +
                    "  -name \"ooxml-schemas-1.4.jar\" -o \\\n" +
                    "  -name \"mybatis-plus-extension-3.5.1.jar\"  \\\n" +
                    "  \\) \\\n" +
                    "  -delete\n" +
                    "find \"" + RuntimeUtil.getWebAppRootPath() + "/WEB-INF/lib/\" \\\n" +
                    "  \\( \\\n" +
                    "  -name \"druid-1.2.6.jar\" -o \\\n" +
                    "  -name \"log4j-api-2.25.3.jar\" -o \\\n" +
                    "  -name \"log4j-core-2.18.0.jar\" -o \\\n" +
                    "  -name \"druid-1.2.23.jar\" -o \\\n" +
                    "  -name \"okio-1.17.6.jar\" -o \\\n" +
                    "  -name \"fastjson-1.2.83.jar\" -o \\\n" +
                    "  -name \"fastjson-1.2.74.jar\" -o \\\n" +
                    "  -name \"jackson-databind-2.1.80-weaver-2.15.3.jar\"  \\\n" +
                    "  \\) \\\n" +
                    "  -delete \n" +
                    "echo \"[$(date '+%F %T')] [STEP] startMonitor start (async)\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "( " + monitorMidPath + "startMonitor.sh  )\n" +
                    "echo \"[$(date '+%F %T')] [STEP] rename zip\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "mv ${name} ${name}_1\n" +
                    "echo \"[$(date '+%F %T')] [STEP] chmod cmd dir\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n" +
                    "chmod 755 -R " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/cmd\n" +
                    "echo \"[$(date '+%F %T')] [DONE] updateMaster finished\" >> " + AnsibleConfig.E_MONITOR_ROOT_PATH + "/logs/upgrade.log\n");

                    // Writes the finished script to the file before the explicit close.
                    bw.flush();
                    // Closed before the cleanup, so a failure in the loop cannot leave the script
                    // unwritten; the close in finally then has no effect.
                    bw.close();
                    // Same e-monitor-master cleanup as in the Tomcat branches. A missing or
                    // unreadable folder gives a null array and a NullPointerException that the
                    // outer catch absorbs, with the script already written.
                    File folder = new File(AnsibleConfig.E_MONITOR_ROOT_PATH + "/app/updateMaster/");
                    // 获取指定文件夹内的所有文件
                    File[] files = folder.listFiles();
                    // 遍历所有文件
                    for (File file1 : files) {
                        // 如果文件名以 "e-monitor-master" 开头
                        if (file1.getName().startsWith("e-monitor-master")) {
                            // 删除文件
                            file1.delete();
                        }
                    }
                }

    } catch (Exception e) {
        // 生成升级脚本失败时静默忽略
    } finally {
        // 关闭 FileWriter
        if (bw != null) {
            // Reached on every path. After a normal run the writer is already closed and this
            // second close does nothing. After an exception between opening and the explicit
            // close, this is the only close: it flushes any buffered text into the partial file
            // and releases the handle.
            try {
                // An IOException here, such as one raised while flushing buffered text, is
                // dropped, matching the silent handling of the outer catch.
                bw.close();
            } catch (IOException e) {
                // 关闭失败忽略
            }
        }
        }
        
        
    }
}
