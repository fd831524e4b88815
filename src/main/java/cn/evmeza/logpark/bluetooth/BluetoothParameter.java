/*
 * Plain mutable holder with one getter and one setter per field and no validation. Each field
 * starts as null, 0 or false until it is set. BlueToothFragment compares bluetoothMac to merge
 * repeated scan results for one device, and taps pass getBluetoothMac to the ViewModel.
 */
package cn.evmeza.logpark.bluetooth;

/**
 * 扫描到的一台蓝牙设备：名称、MAC 地址、信号强度（dBm）和是否已配对。
 * 写成 Java 类：MyBlueToothAdapter 调用 getBluetoothName() 等 getter，BlueToothActivity 按属性赋值。
 */
public class BluetoothParameter {
    private String bluetoothName;
    private String bluetoothMac;
    private short bluetoothStrength;
    private boolean bouned;

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        this.bluetoothMac = bluetoothMac;
    }

    public short getBluetoothStrength() {
        return bluetoothStrength;
    }

    public void setBluetoothStrength(short bluetoothStrength) {
        this.bluetoothStrength = bluetoothStrength;
    }

    public boolean getBouned() {
        return bouned;
    }

    public void setBouned(boolean bouned) {
        this.bouned = bouned;
    }
}
