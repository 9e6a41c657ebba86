/*
 * Holds one value for all platforms plus one each for Windows and Linux; any may be null, which
 * collectValues treats as no entries.
 */
package sybelix.gradle.cpp.buildtuner;

public class PlatformContainer<T> {

	public T getCommon() {
		return common;
	}

	public boolean hasCommon() {
		return common != null;
	}

	public void setCommon(final T value) {
		this.common = value;
	}

	public T getWindows() {
		return windows;
	}

	public boolean hasWindows() {
		return windows != null;
	}

	public void setWindows(final T value) {
		this.windows = value;
	}

	public T getLinux() {
		return linux;
	}

	public boolean hasLinux() {
		return linux != null;
	}

	public void setLinux(final T value) {
		this.linux = value;
	}

	private T common;
	private T windows;
	private T linux;
}
