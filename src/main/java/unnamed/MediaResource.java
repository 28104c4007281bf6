package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/*******************************************************************************
* Base full screen canvas for viewing a media resource at a given location.
*/
public abstract class MediaResource extends PointerCanvas {

	protected final String location;

	/**
	 * MediaResource constructor.
	 * @param location location of the resource to show.
	 */
	public MediaResource(String location) {
		setFullScreenMode(true);
		this.location = location;
	}

	/**
	 * Returns null for any category not listed; text and web_page both open a TextView. The list
	 * must match isSupportedType.
	 */
	public final static MediaResource create(String location) {

		// get type
		String category = MediaTypes.categoryOf(location);

		// try to open correct handler
		if ("image".equalsIgnoreCase(category))
			return new ImageViewCanvas(location);
		else if ("audio".equalsIgnoreCase(category))
			return new PlayerScreen(location);
		else if ("video".equalsIgnoreCase(category))
			return new VideoPlayerScreen(location);
		else if ("text".equalsIgnoreCase(category))
			return new TextView(location);
		else if ("web_page".equalsIgnoreCase(category))
			return new TextView(location);
		// default, not recognized
		return null;
	}

	/**
	 * Keep in step with create: true here means create returns a screen.
	 */
	public final static boolean isSupportedType(String location) {

		// get type
		String category = MediaTypes.categoryOf(location);

		// try to open correct handler
		return "image".equalsIgnoreCase(category) ||
				"audio".equalsIgnoreCase(category) ||
				"video".equalsIgnoreCase(category) ||
				"text".equalsIgnoreCase(category) ||
				"web_page".equalsIgnoreCase(category);
	}

	public abstract void loadFromFile(FileConnection file) throws IOException;

	public abstract void loadFromStream(InputStream in) throws IOException;

	protected boolean handleAction(KeyInfo key, int action) {

		// The superclass gets the action first; action 3 is consumed only if it declines.
		if (super.handleAction(key, action))
			return true;

		// action 3 is always consumed
		if (action == 3)
			return true;

		// default implementation
		return false;
	}	
	
}
