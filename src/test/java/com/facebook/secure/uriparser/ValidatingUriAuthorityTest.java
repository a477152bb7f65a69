/*
 * Checks that ValidatingUriAuthority.parse splits an authority into user info, host and port,
 * keeps IPv6 literals whole, and throws ValidatingUriAuthorityException on malformed parts. Every
 * test goes through one helper that supplies a character BreakIterator.
 */
package com.facebook.secure.uriparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.text.BreakIterator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidatingUriAuthorityTest {
  private static ValidatingUriAuthority parse(String authority)
      throws ValidatingUriAuthorityException {
    return ValidatingUriAuthority.parse(BreakIterator.getCharacterInstance(), authority);
  }

  @Test
  public void splitsUserInfoHostAndPort() throws Exception {
    // "%41" is a complete escape. The user info is kept undecoded while mHasPercentEncoded records
    // the escape, and toString hides the user info.
    ValidatingUriAuthority authority = parse("us%41r:pw@example.com:8080");
    assertEquals("us%41r:pw", authority.mUserInfo);
    assertEquals("example.com", authority.mHost);
    assertEquals("8080", authority.mPort);
    assertTrue(authority.mHasPercentEncoded);
    assertEquals("<REDACTED>@example.com:8080", authority.toString());
  }

  @Test
  public void takesIpv6Literals() throws Exception {
    ValidatingUriAuthority withPort = parse("[2001:db8::1]:443");
    // The host keeps its brackets, and the colon after "]" is what starts the port.
    assertEquals("[2001:db8::1]", withPort.mHost);
    assertEquals("443", withPort.mPort);
    assertNull(parse("[::1]").mPort);
    assertEquals("[::ffff:192.0.2.1]", parse("[::ffff:192.0.2.1]").mHost);
    // The flag is set from the user info even when the host is an IPv6 literal.
    assertTrue(parse("us%41r@[::1]").mHasPercentEncoded);
  }

  @Test
  public void refusesInvalidUserInfoHostOrPort() {
    for (String authority :
        new String[] {
          "exa mple.com", "host:80x", "host:-1", "host:", ":80", "user@", "us^er@host",
          "user%4@host", "user%zz@host", "[::1]x", "[::1]xx:80", "[::1]:8:0", "[::1]x]",
          "[::1]:"
        }) {
      // The input is passed as the message, so a failure names the authority that did not throw.
      assertThrows(authority, ValidatingUriAuthorityException.class, () -> parse(authority));
    }
  }

  @Test
  public void refusesInvalidIpv6Literals() {
    for (String authority :
        new String[] {
          "[1:2:3:4:5:6::1.2.3.4]", "[1::2::3]", "[12345::1]", "[1:2:3]", "[::256.0.0.1]",
          "[1::1.2.3.4.5]", "[1::1.2]", "[::1:.2.3.4]"
        }) {
      assertThrows(authority, ValidatingUriAuthorityException.class, () -> parse(authority));
    }
  }
}
