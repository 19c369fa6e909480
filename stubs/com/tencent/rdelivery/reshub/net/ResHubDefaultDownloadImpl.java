// Stand-in for the resource-delivery SDK: its downloader; the local resource hub reads files only.
package com.tencent.rdelivery.reshub.net;

public class ResHubDefaultDownloadImpl {
}
