package unnamed;

/**
 * Stand-in (billing): which purchase to acknowledge, by its token.
 */
public class jh
{
	public String token;

	public static Builder b()
	{
		return new Builder();
	}

	public static class Builder
	{
		private final jh params = new jh();

		public Builder b(String token)
		{
			params.token = token;
			return this;
		}

		public jh a()
		{
			return params;
		}
	}
}
