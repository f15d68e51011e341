// An HTTP error reply of the back-office stand-in, thrown by a handler and sent as is.
package stubs.backoffice;

final class Fail extends RuntimeException {
  private static final long serialVersionUID = 1L;
  final int code;
  final String body;

  Fail(int code, String body) {
    super(body, null, false, false);
    this.code = code;
    this.body = body;
  }

  /** The {"Message": …} body of the back office's errors. */
  static String msg(String text) {
    return Store.o("Message", text).toString();
  }

  static Fail bad(String text) {
    return new Fail(400, msg(text));
  }

  static Fail none(String text) {
    return new Fail(404, msg(text));
  }
}
