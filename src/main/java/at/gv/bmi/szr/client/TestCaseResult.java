package at.gv.bmi.szr.client;

/**
 * The outcome of one test case; no exception means the case passed.
 */
public class TestCaseResult {

	private TestCase testcase;
	private Exception exception;

	public TestCaseResult(TestCase testcase, Exception exception) {
		this.testcase = testcase;
		this.exception = exception;
	}

	public String getResultText() {
		return exception == null ? "OK" : "FEHLER: " + exception.getMessage();
	}

	public String getValidateText() {
		return "Testfall " + testcase.getName() + " (" + testcase + "): " + getResultText();
	}
}
