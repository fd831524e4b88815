package cn.evmeza.logpark.ipinput

/**
 * Renaming or reordering entries changes their valueOf names and ordinals.
 */
enum class WebType {
    CameraScan,//扫码
    GoCamera,//打开相机
    CameraSanExtra,
    ShowLoading,//显示进度条
    HideLoading,//隐藏进度条
    PlayVoice,//播放声音
    BluePrintText,
    BluePrintTextTest,
    QRCodeScan,
}
