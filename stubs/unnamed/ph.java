package unnamed;

/**
 * Stand-in (billing): a store answer; response code 0 is OK, 1 is "user cancelled".
 */
public class ph
{
	public int code;
	public String message = "";

	public int b()
	{
		return code;
	}

	public String a()
	{
		return message;
	}

	public static Builder c()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final ph result = new ph();

		public Builder c(int code)
		{
			result.code = code;
			return this;
		}

		public ph a()
		{
			return result;
		}
	}

	@Override
	public String toString()
	{
		return "Response code: " + code + " " + message;
	}
}
