// Stand-in for the platform's interface: makes a java.text.Format from a user's formats.
package kd.bos.entity.format;

import java.text.Format;

public interface IFormat {

    Format getFormat(FormatObject formatObject);
}
