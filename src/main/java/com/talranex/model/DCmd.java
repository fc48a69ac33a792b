/*
 * Wraps a single int command value, DataCmd, with a getter and setter.
 */
package com.talranex.model;

public class DCmd {

	public int DataCmd;

	public int getDataCmd() {
		return DataCmd;
	}

	public void setDataCmd(int dataCmd) {
		DataCmd = dataCmd;
	}

}
