// 示例脚本：用 Post 对象提交表单，返回响应文本
function Main() {
    Post.Url = "http://www.example.com/";
    Post.Type = PType.Post;
    Post.encoding = "UTF-8";
    Post.TimeOut = 5000;
    Post.ReadTimeOut = 5000;
    Post.Referer = "http://www.example.com/";
    Post.PostItems.addEntry("user", "test");
    Post.PostItems.addEntry("word", "你好");
    var ret = Post.Post();
    if (Post.iserr) {
        return "err:" + Post.LasterrMessage;
    }
    return "Cookie: " + Post.Setcookie + "\n" + ret;
}
