/*
 * Splits a URI authority string into userinfo, host and port and checks each part character by
 * character. The result is either an immutable instance or a ValidatingUriAuthorityException that
 * carries the parts parsed before the failure. parse takes the userinfo up to the first '@' and
 * treats the rest as host and port. It validates a bracketed IPv6 literal with its own scanner and
 * any other host as a registered name, then parses the port as a decimal number. One BreakIterator
 * is passed in and re-targeted with setText by each validator in turn, so nothing else may use it
 * while a parse runs.
 */
package com.facebook.secure.uriparser;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.facebook.infer.annotation.Nullsafe;

import java.nio.CharBuffer;
import java.text.BreakIterator;

import javax.annotation.Nullable;

/**
 * Holds the result of parse; both constructors are private, so parse is the only way to obtain an
 * instance.
 */
@Nullsafe(Nullsafe.Mode.LOCAL)
public class ValidatingUriAuthority {
  /**
   * Text before the first '@', or null when there is no '@' or the '@' is the first character.
   */
  @Nullable final String mUserInfo;
  /**
   * Set on every successful return and null only in failure objects built before a host was found;
   * bracketed literals keep their brackets, e.g. "[::1]".
   */
  @Nullable final String mHost;
  /**
   * Text after the port colon as written, e.g. "8080"; null when the authority had no port.
   */
  @Nullable final String mPort;
  /**
   * True only when the userinfo contained a '%' escape; escapes in the host do not set it.
   */
  final boolean mHasPercentEncoded;

  /**
   * Leaves mHasPercentEncoded false. The invalid-userinfo failure uses this constructor.
   */
  private ValidatingUriAuthority(
      @Nullable String userInfo, @Nullable String host, @Nullable String port) {
    this.mUserInfo = userInfo;
    this.mHost = host;
    this.mPort = port;
    mHasPercentEncoded = false;
  }

  /**
   * Used for every outcome once the userinfo has passed its check, so the flag reflects that
   * check.
   */
  private ValidatingUriAuthority(
      @Nullable String userInfo,
      @Nullable String host,
      @Nullable String port,
      boolean hasPercentEncoded) {
    this.mUserInfo = userInfo;
    this.mHost = host;
    this.mPort = port;
    this.mHasPercentEncoded = hasPercentEncoded;
  }

  /** Returns a string representation of the authority with the userinfo redacted. */
  public final String toRedactedString() {
    // Each piece that is null or empty is left out. For example, userinfo "u:p", host
    // "example.com" and port "443" give "<REDACTED>@example.com:443", and a failure object holding
    // only userinfo gives "<REDACTED>@".
    StringBuilder sb = new StringBuilder();
    if (!TextUtils.isEmpty(this.mUserInfo)) {
      sb.append("<REDACTED>@");
    }
    if (!TextUtils.isEmpty(this.mHost)) {
      sb.append(this.mHost);
    }
    if (!TextUtils.isEmpty(this.mPort)) {
      sb.append(":").append(this.mPort);
    }
    return sb.toString();
  }

  /**
   * Parses and validates in one left-to-right pass. Every rejection is a
   * ValidatingUriAuthorityException whose attached authority holds the parts accepted so far, with
   * the helper's IllegalArgumentException kept as its cause.
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  static ValidatingUriAuthority parse(BreakIterator breakIterator, String authority)
      throws ValidatingUriAuthorityException {
    // Only the first '@' separates userinfo, so "a@b@c" gives userinfo "a" and host text "b@c" for
    // the host checks to judge; an '@' at index 0 is not a separator and stays in the host text.
    int userInfoIndex = authority.indexOf('@');
    String userInfo = null;
    int hostStart = 0;
    if (userInfoIndex > 0) {
      userInfo = authority.substring(0, userInfoIndex);
      hostStart = userInfoIndex + 1;
    }
    boolean hasPercentEncoded;
    try {
      // Null or empty userinfo is accepted and reports no percent escapes.
      hasPercentEncoded = throwOnInvalidUserInfo(breakIterator, userInfo);
    } catch (IllegalArgumentException e) {
      // This failure object uses the three-argument constructor, so its percent flag is false.
      throw new ValidatingUriAuthorityException(
          "Invalid userinfo", e, new ValidatingUriAuthority(userInfo, null, null));
    }

    // Catches an empty authority and a trailing '@': for "user@" hostStart is 5 and the length is
    // 5.
    if (hostStart >= authority.length()) {
      throw new ValidatingUriAuthorityException(
          "No host string was present",
          new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
    }
    final String hostAndPortStr = authority.substring(hostStart);
    // Uses the last colon, so for a bracketed literal without a port this points inside the
    // brackets; the bracket branch accepts it as a port marker only when it sits right after ']'.
    int portIndex = hostAndPortStr.lastIndexOf(':');
    // E.g. ":80" or "user@:80".
    if (portIndex == 0) {
      throw new ValidatingUriAuthorityException(
          "Host string started with colon (':')",
          new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
    }

    String host = null;
    if (hostAndPortStr.startsWith("[")) {
      // The last ']' ends the literal; an earlier ']' makes the scanner stop there and is later
      // rejected as trailing characters.
      int hostEnd = hostAndPortStr.lastIndexOf(']');
      if (hostEnd < 0) {
        throw new ValidatingUriAuthorityException(
            "IPFutureV6 / IPFutureAddress missing closing bracket",
            new ValidatingUriAuthority(userInfo, null, null, hasPercentEncoded));
      }
      host = hostAndPortStr.substring(0, hostEnd + 1);
      try {
        if (TextUtils.isEmpty(host)) {
          throw new IllegalArgumentException("IP literal cannot be empty");
        }
        // Re-targets the shared iterator; current() then gives the first boundary of the literal.
        breakIterator.setText(host);
        int end = host.length();
        int cur = breakIterator.current();
        if (cur >= end || cur == BreakIterator.DONE) {
          throw new IllegalArgumentException("BreakIterator#current is past the end of string");
        }
        int cpCur = host.codePointAt(cur);
        if (cpCur != '[') {
          throw new IllegalArgumentException(
              "Illegal character at start of literal " + new String(new int[] {cpCur}, 0, 1));
        }
        cur = breakIterator.next();
        if (cur >= end || cur == BreakIterator.DONE) {
          throw new IllegalArgumentException("No characters after opening bracket '['");
        }
        cpCur = host.codePointAt(cur);
        // A 'v' right after '[' marks the IPvFuture form, which is refused.
        if (cpCur == 'v' || cpCur == 'V') {
          throw new IllegalArgumentException("IPFuture address types not supported");
        }
        // Parse IPV6 address
        CharBuffer ipv4OctetBuffer = CharBuffer.allocate(4);
        // The buffer holds the current hex run so it can be re-read as a decimal IPv4 octet when a
        // '.' or ']' follows; capacity 4 fits the longest allowed run, and limit 0 means empty.
        ipv4OctetBuffer.position(0).limit(0);
        boolean seenDoubleColon = false;
        int currentHexRunLen = 0;
        int colonRunLen = 0;
        int ipv4Octets = 0;
        // Counts hex runs as 16-bit pieces; runs that turn out to be IPv4 octets are taken back
        // out, and a complete IPv4 tail adds 2.
        int uniqueHexPieces = 0;
        // True only while at the first character after '['.
        boolean leadingColonsOk = true;
        while (cur < end && cur != BreakIterator.DONE) {
          cpCur = host.codePointAt(cur);
          if (RFC3986Utils.isHexDigit(cpCur)) {
            if (currentHexRunLen == 0) {
              uniqueHexPieces++;
            }
            currentHexRunLen++;
            if (currentHexRunLen > 4) {
              throw new IllegalArgumentException(
                  "Illegal length hex run >4 characters starting at string index "
                      + (cur - currentHexRunLen));
            }
            // The limit is raised first because the absolute put needs an index below the limit;
            // the limit also tells the octet check how many digits to read.
            ipv4OctetBuffer.limit(currentHexRunLen);
            ipv4OctetBuffer.put(currentHexRunLen - 1, (char) cpCur);
            colonRunLen = 0;
          } else if (cpCur == '.') {
            // IPV4-in-IPV6 delimiter
            throwIfInvalidIPV4Octet(ipv4OctetBuffer);
            ipv4OctetBuffer.position(0).limit(0);
            // The digits before the dot belong to the IPV4 part, not to a hex piece
            if (currentHexRunLen > 0) {
              uniqueHexPieces--;
            }
            ipv4Octets++;
            currentHexRunLen = 0;
          } else if (cpCur == ':') {
            // colonRunLen is reset only by a hex digit, so after the loop it still shows whether
            // the address ended in ':' or "::".
            colonRunLen++;
            if (colonRunLen == 2) {
              if (seenDoubleColon) {
                throw new IllegalArgumentException(
                    "Second double colon run detected at string index " + (cur - 2));
              }
              seenDoubleColon = true;
            } else if (colonRunLen > 2) {
              throw new IllegalArgumentException(
                  "Illegal length colon run starting at string index " + (cur - colonRunLen));
            } else if (!leadingColonsOk && currentHexRunLen == 0) {
              throw new IllegalArgumentException(
                  "Missing hex digit before colon at string index " + cur);
            }
            // Any colon after an IPv4 octet is rejected, which keeps the dotted part at the end.
            if (ipv4Octets > 0) {
              throw new IllegalArgumentException(
                  "IPV4 address is only valid at the end of an IPV6 address string");
            }
            ipv4OctetBuffer.position(0).limit(0);
            currentHexRunLen = 0;
          } else if (cpCur == ']') {
            if (ipv4Octets > 0) {
              throwIfInvalidIPV4Octet(ipv4OctetBuffer);
              if (currentHexRunLen > 0) {
                uniqueHexPieces--;
              }
              ipv4Octets++;
              if (ipv4Octets == 4) {
                uniqueHexPieces += 2;
              } else {
                throw new IllegalArgumentException(
                    "IPV6 address with IPV4 ending must specify exactly 4 IPV4 octets, found "
                        + ipv4Octets
                        + " octets");
              }
            }
            // Stops at the first ']'; whatever follows is judged after the scan.
            break;
          } else {
            throw new IllegalArgumentException(
                "Illegal character " + new String(new int[] {cpCur}, 0, 1) + " at string index " + cur);
          }

          // A zero elision stands for at least one piece
          if (seenDoubleColon && uniqueHexPieces > 7 || uniqueHexPieces > 8) {
            throw new IllegalArgumentException("IPV6 must have 8 or fewer pieces");
          } else if (ipv4Octets > 4) {
            throw new IllegalArgumentException(
                "IPV4 address at the end of IPV6 address must have at most 4 octets");
          }
          cur = breakIterator.next();
          // Only the first character after the opening bracket may start a colon run without a hex digit
          leadingColonsOk = false;
        }

        // With "::", the address needs a hex piece unless it ended in "::", so "[::]" and "[1::]"
        // pass; without "::", exactly 8 pieces are required, with an IPv4 tail counting as 2.
        if (seenDoubleColon) {
          if (colonRunLen != 2 && uniqueHexPieces <= 0) {
            throw new IllegalArgumentException(
                "IPV6 address with zero elision must have at least one non-zero piece");
          } else if (uniqueHexPieces > 7) {
            throw new IllegalArgumentException("IPV6 must have 8 or fewer pieces");
          }
        } else if (uniqueHexPieces != 8) {
          // The generic count message below is reached only when the address ended in a complete
          // four-octet IPv4 tail.
          if (colonRunLen == 1) {
            throw new IllegalArgumentException("IPV6 must not end with a single colon");
          } else if (ipv4Octets != 4) {
            throw new IllegalArgumentException(
                "IPV6 address with IPV4 ending must specify exactly 4 IPV4 octets, found "
                    + ipv4Octets
                    + " octets");
          }
          throw new IllegalArgumentException(
              "IPV6 without zero elision must have have exactly 8 pieces, found "
                  + uniqueHexPieces
                  + " pieces");
        }
      } catch (IllegalArgumentException e) {
        // The failure object keeps the literal as host so callers can see what was rejected.
        throw new ValidatingUriAuthorityException(
            "Invalid IP literal", e, new ValidatingUriAuthority(userInfo, host, null, hasPercentEncoded));
      }
      // Only ":port" may follow the literal's first ']'.
      if (hostAndPortStr.indexOf(']') != hostEnd
          || (hostEnd + 1 < hostAndPortStr.length() && portIndex != hostEnd + 1)) {
        // E.g. "[::1]:80" passes with hostEnd 4 and portIndex 5, while "[::1]x" and "[::1]]" land
        // here.
        throw new ValidatingUriAuthorityException(
            "Characters after IP literal", new ValidatingUriAuthority(userInfo, host, null, hasPercentEncoded));
      }
      if (hostEnd + 1 >= hostAndPortStr.length()) {
        // Handle literal that has no port and ends at the closing bracket
        return new ValidatingUriAuthority(userInfo, host, null, hasPercentEncoded);
      }
    }

    // Reached for hosts without a bracket; a bracketed literal with a port skips this and goes
    // straight to the port.
    if (host == null) {
      // Host is either a regname or IPV4address
      if (portIndex < 0) {
        host = hostAndPortStr;
      } else {
        // For "example.com:8080" portIndex is 11, giving host "example.com".
        host = hostAndPortStr.substring(0, portIndex);
      }
      try {
        throwIfInvalidRegisteredName(breakIterator, host);
      } catch (IllegalArgumentException e) {
        throw new ValidatingUriAuthorityException(
            "Invalid host name", e, new ValidatingUriAuthority(userInfo, host, null, hasPercentEncoded));
      }
    }

    String port = null;
    // Also true for a literal with a port, where portIndex is the index right after ']'.
    if (portIndex > 0) {
      port = hostAndPortStr.substring(portIndex + 1);
      try {
        // An empty port, as in "example.com:", throws NumberFormatException, which the
        // IllegalArgumentException catch also handles; after parsing, only negative values are
        // refused.
        long value = Long.parseLong(port, 10);
        if (value < 0) {
          throw new NumberFormatException("Port cannot be negative " + value);
        }
      } catch (IllegalArgumentException e) {
        throw new ValidatingUriAuthorityException(
            "Invalid port number", e, new ValidatingUriAuthority(userInfo, host, port, hasPercentEncoded));
      }
    }

    return new ValidatingUriAuthority(userInfo, host, port, hasPercentEncoded);
  }

  /**
   * Allows unreserved and sub-delimiter characters, ':', '?' and '%' escapes, stepping by iterator
   * boundary. Returns whether any escape was seen and throws IllegalArgumentException at the first
   * disallowed character.
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  private static boolean throwOnInvalidUserInfo(
      BreakIterator breakIterator, @Nullable String userInfo) {
    if (TextUtils.isEmpty(userInfo)) {
      return false;
    }
    breakIterator.setText(userInfo);
    boolean hasPercentEncoded = false;
    int end = userInfo.length();
    int cur = breakIterator.current();
    while (cur < end && cur != BreakIterator.DONE) {
      int cpCur = userInfo.codePointAt(cur);
      if (RFC3986Utils.isUnreserved(cpCur) || RFC3986Utils.isSubDelimiter(cpCur)) {
        // OK
      } else if (cpCur == ':' || cpCur == '?') {
        // OK
      } else if (cpCur == '%') {
        try {
          // Steps past '%' so the hex-pair check starts at the character after it.
          breakIterator.next();
          RFC3986Utils.throwIfInvalidHexPair(breakIterator, userInfo);
        } catch (IllegalArgumentException e) {
          throw new IllegalArgumentException(
              "UserInfo contains invalid percent encoded character at string index " + cur, e);
        }
        hasPercentEncoded = true;
      } else {
        throw new IllegalArgumentException(
            "UserInfo contains illegal character "
                + new String(new int[] {cpCur}, 0, 1)
                + " at string index "
                + cur);
      }
      // Continues from the iterator's current position, which the hex-pair check may have moved.
      cur = breakIterator.next();
    }
    return hasPercentEncoded;
  }

  /**
   * Same scan as for userinfo but without ':' or '?', and an empty host is rejected; escapes are
   * checked but not reported.
   */
  @SuppressLint("BadMethodUse-java.lang.String.length")
  private static void throwIfInvalidRegisteredName(BreakIterator breakIterator, String host) {
    if (TextUtils.isEmpty(host)) {
      throw new IllegalArgumentException(
          "Host cannot be empty");
    }
    breakIterator.setText(host);
    int end = host.length();
    int cur = breakIterator.current();
    while (cur != BreakIterator.DONE && cur < end) {
      int cpCur = host.codePointAt(cur);
      if (RFC3986Utils.isUnreserved(cpCur) || RFC3986Utils.isSubDelimiter(cpCur)) {
        // OK
      } else if (cpCur == '%') {
        try {
          breakIterator.next();
          RFC3986Utils.throwIfInvalidHexPair(breakIterator, host);
        } catch (IllegalArgumentException e) {
          throw new IllegalArgumentException(
              "Host contains invalid percent encoded character at string index " + cur, e);
        }
      } else {
        throw new IllegalArgumentException(
            "Host contains illegal character "
                + new String(new int[] {cpCur}, 0, 1)
                + " at string index "
                + cur);
      }
      cur = breakIterator.next();
    }
  }

  /**
   * The buffered run must be 1 to 3 decimal digits worth 0 to 255. A hex letter, as in "1a.",
   * makes parseInt fail, "256" fails the range check, and a '.' with an empty buffer fails the
   * length check.
   */
  private static void throwIfInvalidIPV4Octet(CharBuffer ipv4OctetBuffer) {
    int octetLength = ipv4OctetBuffer.limit() - ipv4OctetBuffer.position();
    if (octetLength >= 4 || octetLength <= 0) {
      throw new IllegalArgumentException("IPV4 octet must contain between 1 and 3 digits");
    }
    // CharBuffer.toString gives the characters between position and limit, that is, the current
    // run.
    String octetString = ipv4OctetBuffer.toString();
    try {
      int intVal = Integer.parseInt(octetString, 10);
      if (intVal < 0 || intVal > 255) {
        throw new IllegalArgumentException("IPV4 octet value must be between 0 and 255, got " + intVal);
      }
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Unable to parse decimal octet " + ipv4OctetBuffer, e);
    }
  }

  /**
   * Printing or concatenating an authority therefore gives the same text as toRedactedString.
   */
  @Override
  public String toString() {
    // The userinfo is redacted
    return toRedactedString();
  }
}
