#!/bin/bash
# 端口检测：checkport.sh <ip> <端口>，端口空闲输出 True，已被占用输出 False
(echo > "/dev/tcp/$1/$2") &>/dev/null && echo False || echo True
