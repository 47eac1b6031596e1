#!/bin/bash
# 添加服务器前的防火墙预检：检查本机防火墙（firewalld、ufw）是否开启，输出一行 JSON：
# 未开启 {"status":"true","reason":""}，已开启 {"status":"false","reason":"…"}
if systemctl is-active --quiet firewalld 2>/dev/null || ufw status 2>/dev/null | grep -q "Status: active"; then
  echo '{"status":"false","reason":"服务器防火墙已开启，请关闭防火墙或放通运维平台与代理通信的端口后重试"}'
else
  echo '{"status":"true","reason":""}'
fi
