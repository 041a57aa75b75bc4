// 替身 (stand-in): replaces Bar of the HoloGraphLibrary fork (com.echo.holographlibrary), which no registry serves.
// One bar of a BarGraph: colour, name (label under the bar), value (height), plus the fork's step/run figures
// that the history screens read back when a bar is clicked.
package com.echo.holographlibrary;

public class Bar {

	private int color;
	private String name = "";
	private int value;
	private int step;// 走步
	private int run;// 跑步

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getRun() {
		return run;
	}

	public void setRun(int run) {
		this.run = run;
	}
}
