import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class BbsPageView extends Thread implements CommandListener {
    private String url;
    private byte[] cachedData, savedData;
    private int dataLength;
    int loadState = 0;
    private String[][] rows;//显示的、分隔后的文字表
    private String[] links;//链接的地址表
    private String baseUrl = "http://10.0.0.172/bbs/lite/";
    private int postId;//根据帖子或分区ID从网页上获取帖子内容
    private int forumId;
    private boolean hasSavedData;
    private TextBox inputBox;//命令输入 TextBox
    private int retryCount = 0;
    private int selectedRow;
    private int scrollTop;
    private int savedSelectedRow, savedScrollTop, savedDataLength;//备份用于trace back的savedData等
    private int bgColor = 0x845a19, foreColor = 0, borderColor = 0x010785, linkColor = 0xffff00, curColor = 0,
            textColor = 0xffffff, highlightColor = 0xbd770a;
    private int left, top, width, height;
    private int lineHeight, visibleRows;
    private static Font font;

    public BbsPageView(Font f, int l, int t, int w, int h, String user, int p) {
        font = f;
        left = l;
        top = t;
        width = w;
        height = h;
        forumId = Game.forumId;
        String setting = Main.instance.getAppProperty("bbs-url");//设置中的论坛地址
        if (setting != null) baseUrl = setting;
        postId = p; //获取分区或帖子
        lineHeight = font.getHeight() + 4;
        visibleRows = h / lineHeight;
        selectedRow = 0;
        System.out.println(forumId + ":g/s:" + postId);
    }

    private int findRowIndex(int startIndex) {
        int n = 0;
        for (int i = 0; i < rows.length; i++) {
            if ((n + rows[i].length) >= startIndex) return i;
            n += rows[i].length;
        }
        return n;
    }

    public final synchronized void onSelect() {
        if (links != null && links[selectedRow] != null) {
            String cmd = links[selectedRow].substring(0, 2);
            if (cmd.equals("0#")) startLoad();
            else if (cmd.equals("1#")) {
                inputBox = new TextBox("请输入内容", Game.userName + ":", 48, TextField.ANY);
                Command CMD_OK = new Command("提交", Command.OK, 1);
                Command CMD_BACK = new Command("返回", Command.BACK, 1);
                inputBox.addCommand(CMD_OK);
                inputBox.addCommand(CMD_BACK);
                inputBox.setCommandListener(this);
                Main.display.setCurrent(inputBox);
            } else if (cmd.equals("9#")) {
                loadState = 4;
            } else if (cmd.equals("8#")) {
                //从备份中恢复
                restoreBackup();
            } else if (cmd.equals("7#")) {//调用外部链接
                Main.instance.launchUrl(links[selectedRow].substring(2, links[selectedRow].length()));
            }else if (cmd.equals("6#")) {
                String code = links[selectedRow].substring(2, links[selectedRow].length());
                Main.game.openLink(code);
                links[selectedRow] = null;
            } else loadUrl(links[selectedRow]);
        }
    }


    /**
     * 该页面的命令监听器
     *
     * @param cmd TextBox的命令
     * @param dis 触发命令的显示对象
     */
    public final void commandAction(Command cmd, Displayable dis) {
        if (cmd.getLabel().equals("提交")) {
            String curUrl = links[selectedRow].substring(2, links[selectedRow].length());
            loadUrl(curUrl + "&txt=" + escapeQueryValue(inputBox.getString()));
        }
        Main.display.setCurrent(Main.game);
    }

    /**
     * 转义用户输入中对查询串有特殊含义的 ASCII 字符
     */
    private static String escapeQueryValue(String str) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            if ("%&=+#? ".indexOf(ch) >= 0) buf.append("%").append(Integer.toHexString(ch));
            else buf.append(ch);
        }
        return buf.toString();
    }

    public final synchronized void selectNext() {
        if (rows != null && selectedRow < rows.length - 1) {
            selectedRow++;
            if ((selectedRow - findRowIndex(scrollTop + visibleRows)) >= 0) scrollTop += rows[selectedRow].length;
        }
    }


    public final synchronized void selectPrevious() {
        if (rows != null && selectedRow > 0) {
            selectedRow--;
            if (selectedRow <= findRowIndex(scrollTop) + 1) {
                scrollTop -= rows[selectedRow].length;
                if (scrollTop < 0) scrollTop = 0;
            }

        }
    }


    public final synchronized void drawPage(Graphics g) {
        //背景
        g.setColor(bgColor);
        g.fillRect(left - 3, top - 3, width + 5, height + 5);
        //边线
        g.setColor(0);
        g.drawRect(left - 3, top - 3, width + 5, height + 5);
        //边线
        g.setColor(0xffffff);
        g.drawRect(left - 2, top - 2, width + 3, height + 3);
        //文字
        g.setClip(left, top, width, height);
        int count = 0;
        int dispRow = 0;
        int curRowStartIndex = -1, curRowEndIndex = -1;
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                for (int j = 0; j < rows[i].length; j++) {
                    if (count >= scrollTop) {
                        if (i == selectedRow) {
                            if (j == 0) curRowStartIndex = dispRow;
                            if (j == rows[i].length - 1) curRowEndIndex = dispRow;
                            if (links[i] != null) {
                                g.setColor(highlightColor);
                                g.fillRect(0 + left, 2 + top + dispRow * lineHeight - 1, width, lineHeight);
                            }
                            g.setColor(textColor);
                        } else if (links[i] == null) {
                            g.setColor(foreColor);
                        } else {
                            g.setColor(linkColor);
                        }
                        if (rows[i][j] != null)
                            g.drawString(rows[i][j], 5 + left, 3 + top + dispRow * lineHeight, 0);
                        dispRow++;
                        if (dispRow >= visibleRows) {
                            break;
                        }
                        if (j == rows[i].length - 1) {//两个条目之间添加分隔线
                            g.setColor(0xcccccc);
                            g.drawLine(left + 2, 2 + top + dispRow * lineHeight - 1, (left + width - 4), 2 + top + dispRow * lineHeight - 1);
                        }
                    }
                    count++;
                }
                if (dispRow >= visibleRows) {
                    break;
                }
            }
            if (curRowStartIndex >= 0) {
                if (links[selectedRow] == null) {
                    g.setColor(foreColor);
                    g.drawRect(left + 1, 2 + top + curRowStartIndex * lineHeight, (width - 3),
                            (curRowEndIndex - curRowStartIndex + 1) * lineHeight);
                } else {
                    g.setColor(borderColor);
                    if (curRowEndIndex < curRowStartIndex)
                        curRowEndIndex = curRowStartIndex + rows[selectedRow].length;
                    g.drawRect(left, 2 + top + curRowStartIndex * lineHeight - 2, width - 1,
                            (curRowEndIndex - curRowStartIndex + 1) * lineHeight + 2);
                    g.setColor(0xffffff);
                    g.drawRect(left + 1, 2 + top + curRowStartIndex * lineHeight - 1, width - 3,
                            (curRowEndIndex - curRowStartIndex + 1) * lineHeight);
                }
            }
        }
        if (loadState == 2) {
            g.setColor(foreColor);
            g.fillRect(left, top, width, lineHeight + 4);
            g.setColor(0xffff00);
            g.drawString("加载中...", left + 20, top + 2, 0);
        }
    }


    public final void loadUrl(String u) {
        System.out.println("url=" + u);
        this.url = baseUrl + encodeUrl(u);
        startLoad();
    }

    private void startLoad() {
        loadState = 0;
        Thread thread;
        (thread = new Thread(this)).start();
    }


    private static String encodeUrl(String str) {
        int i;
        int j = str.length();
        char[] cs = new char[j];
        str.getChars(0, str.length(), cs, 0);
        StringBuffer s1 = new StringBuffer();
        for (i = 0; i < cs.length && cs[i] != 0; i++) {
            char ch = cs[i];
            if (ch < 0x80) s1.append(cs[i]);
            else if (ch < 0x800) {
                s1.append("%").append(Integer.toHexString(0xc0 | (0x1f & (ch >> 6))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & ch)));
            } else if (ch < 0x10000) {
                s1.append("%").append(Integer.toHexString(0xe0 | (0xf & (ch >> 12))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & (ch >> 6))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & ch)));
            } else if (ch < 0x200000) {
                s1.append("%").append(Integer.toHexString(0xf8 | (0x7 & (ch >> 18))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & (ch >> 12))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & (ch >> 6))));
                s1.append("%").append(Integer.toHexString(0x80 | (0x3f & ch)));
            }
        }
        return s1.toString();
    }


    public final void run() {
        try {
            String url = this.url;
            BbsPageView self = this;
            if (self.cachedData != null) {
                self.savedSelectedRow = self.selectedRow;
                self.savedScrollTop = self.scrollTop;
                self.savedDataLength = self.dataLength;
                self.savedData = new byte[self.cachedData.length];
                System.arraycopy(self.cachedData, 0, self.savedData, 0, self.savedData.length);
                self.hasSavedData = true;
            }
            self.loadState = 2;
            if (url.indexOf("?") > 0) url += "&fid=" + self.forumId + "&spid=" + self.postId + "&uid=" + Unit.userId;
            else url += "?fid=" + self.forumId + "&spid=" + self.postId + "&uid=" + Unit.userId;
            HttpConnection connection = null;
            InputStream stream = null;
            System.out.println(url);
            try {
                int mode = Connector.READ_WRITE;
                Connection c;
                InputStream is;
                String targetUrl = url;
                int datas;
                XConnection xc = new XConnection();
                if (targetUrl.startsWith("sms")) {
                    c = xc;
                } else {
                    c = Connector.open(targetUrl, mode);
                }
                HttpConnection hc = (HttpConnection) c;
                connection = hc;
                connection.setRequestProperty("Connection", "Close");//取消持久连接
                connection.setRequestProperty("X-Online-Host", "bbs.example:88");//指定主机，适用于WAP用户
                stream = connection.openInputStream();
                is = stream;
                int i = (int) connection.getLength();
                if (i == -1) i = 1024;
                self.cachedData = new byte[i];
                int j = 0;
                self.dataLength = 0;
                while ((datas = is.read()) != -1) {
                    if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
                        is.close();
                        if (hc != null) hc.close();
                        //异常处理
                        self.cachedData = null;
                        System.gc();
                        self.onLoadResult(false, true);
                        return;
                    }
                    self.dataLength++;
                    self.cachedData[j] = (byte) datas;
                    if (++j >= i) {
                        if (connection.getLength() != -1) break;
                        byte[] grown = new byte[i *= 2];//长度未知时扩大缓冲区继续读
                        System.arraycopy(self.cachedData, 0, grown, 0, j);
                        self.cachedData = grown;
                    }
                }
                self.onLoadResult(true, true);
                return;
            } catch (Exception e) {
                self.cachedData = null;//失败的部分数据不作为备份
                self.onLoadResult(false, true);
                e.printStackTrace();
            } finally {
                if (stream != null) stream.close();
                if (connection != null) connection.close();
                System.gc();
            }
        } catch (IOException e2) {
        }
    }


    public final void restoreBackup() {
        if (this.hasSavedData && savedData != null) {
            try {
                this.cachedData = new byte[this.savedData.length];
                System.arraycopy(this.savedData, 0, this.cachedData, 0, this.cachedData.length);
                this.selectedRow = this.savedSelectedRow;
                this.scrollTop = this.savedScrollTop;
                this.dataLength = this.savedDataLength;
                this.onLoadResult(true, false);
                try {
                    this.hasSavedData = false;
                } catch (Exception e) {
                }
            } catch (Exception e1) {
                this.onLoadResult(false, false);
            }
        }
    }

    private synchronized void onLoadResult(boolean loadSuccess, boolean doRewind) {
        if (loadSuccess) {
            if (doRewind) {
                this.selectedRow = 0;
                this.scrollTop = 0;
            }
            String res = PackedResources.decodeUtf8(this.cachedData, 0, this.dataLength);
            System.out.println(res);
            int jj = res.indexOf("#");
            int totalLines = Integer.parseInt(res.substring(0, jj));
            if (totalLines < 0 || totalLines > res.length() - jj - 1) throw new IllegalStateException();
            this.rows = new String[totalLines][1];
            this.links = new String[totalLines];
            for (int n = 0; n < totalLines; n++) {
                //将经过字符串处理后的文字截取出来
                res = res.substring(jj + 1, res.length());
                jj = res.indexOf("\u0007");
                String curRow = res.substring(0, jj);
                this.rows[n] = Game.wrapText(curRow, this.width - 20);
                int linkIndex;
                if (((linkIndex = curRow.indexOf("<link=")) > 0)) {
                    this.links[n] = curRow.substring(linkIndex + 6, curRow.length() - 1);
                    curRow = curRow.substring(0, linkIndex);
                    this.rows[n] = Game.wrapText(curRow, this.width - 15);
                }
            }
            retryCount = 0;
        } else {
            retryCount++;
            if (retryCount == 1) {
                rows = new String[2][1];
                links = new String[2];
                rows[0][0] = "正在加载...";
                rows[1][0] = "[返回游戏]";
                links[1] = "9#";//返回游戏
                selectedRow = 0;
                scrollTop = 0;
                startLoad();//Retry
            } else {
                rows = new String[3][1];
                links = new String[3];
                rows[0][0] = "加载失败！";
                rows[1][0] = "[重新加载]";
                rows[2][0] = "[返回游戏]";
                links[1] = "0#";//重新加载
                links[2] = "9#";//返回游戏
                selectedRow = 1;
                scrollTop = 0;
            }
        }

        loadState = 1;

    }


}
