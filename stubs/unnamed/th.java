package unnamed;

import java.util.List;

/**
 * Stand-in (billing): which SKUs of which item type to list.
 */
public class th
{
	public List<?> skus;
	public String type;

	public static a c()
	{
		return new a();
	}

	public static class a
	{
		private final th params = new th();

		public a b(List<?> skus)
		{
			params.skus = skus;
			return this;
		}

		public a c(String type)
		{
			params.type = type;
			return this;
		}

		public th a()
		{
			return params;
		}
	}
}
