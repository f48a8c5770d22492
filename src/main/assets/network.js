// 断开并重连移动网络，等待网络恢复
function Main() {
    setgprs(false);
    wait(2);
    setgprs(true);
    if (waitnetwork(10) == true) {
        return "网络已重新连接";
    }
    return "等待网络超时";
}
