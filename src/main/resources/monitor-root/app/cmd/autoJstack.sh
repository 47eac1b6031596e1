#!/bin/bash
# 定时采集线程堆栈：autoJstack.sh <JDK bin 目录> <进程号> <输出目录> <间隔秒数>
# 进程与启动本脚本的进程都存在期间每隔间隔秒数把它的线程堆栈写入 <输出目录>thread_HHmmss.log；间隔不是正整数时只采集一次
while kill -0 "$2" 2>/dev/null && kill -0 "$PPID" 2>/dev/null; do
  "$1"jstack -l "$2" > "$3thread_$(date +%H%M%S).log" 2>&1
  [ "$4" -gt 0 ] 2>/dev/null || exit 0
  sleep "$4"
done
