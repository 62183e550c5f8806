// Stand-in for the JDynamiTe template filler: {NAME} variables and repeatable blocks marked <!-- BEGIN: NAME --> ... <!-- END: NAME --> (blocks may nest).
package cb.jdynamite;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JDynamiTe
{
	private static final Pattern MARK = Pattern.compile("<!--\\s*(BEGIN|END):\\s*(\\w+)\\s*-->");
	private static final Pattern VARIABLE = Pattern.compile("\\{(\\w+)\\}");
	private final Map<String, String> variables = new HashMap<>();
	private final Map<String, Block> blocks = new HashMap<>();
	private Block root = new Block("");
	private String result = "";

	/** A block: its parts (text or inner blocks) and the instances added so far. */
	private static class Block
	{
		final String name;
		final List<Object> parts = new ArrayList<>();
		final StringBuilder output = new StringBuilder();

		Block(String name)
		{
			this.name = name;
		}
	}

	public void setInput(String templatePath) throws IOException
	{
		String text = new String(Files.readAllBytes(Paths.get(templatePath)), StandardCharsets.UTF_8);
		blocks.clear();
		List<Block> open = new ArrayList<>();
		open.add(root = new Block(""));
		Matcher m = MARK.matcher(text);
		int pos = 0;
		while(m.find())
		{
			Block current = open.get(open.size() - 1);
			current.parts.add(text.substring(pos, m.start()));
			pos = m.end();
			if("BEGIN".equals(m.group(1)))
			{
				Block b = new Block(m.group(2));
				current.parts.add(b);
				blocks.put(b.name, b);
				open.add(b);
			}
			else if(open.size() > 1 && current.name.equals(m.group(2)))
			{
				open.remove(open.size() - 1);
			}
			else
			{
				throw new IOException("Unmatched END: " + m.group(2) + " in " + templatePath);
			}
		}
		open.get(open.size() - 1).parts.add(text.substring(pos));
	}

	public void setVariable(String name, String value)
	{
		variables.put(name, value);
	}

	/** Adds one instance of the block, filled with the variables set now; its inner blocks start empty again. */
	public void parseDynElem(String blockName)
	{
		Block b = blocks.get(blockName);
		if(b == null)
		{
			throw new IllegalArgumentException("No block " + blockName + " in the template");
		}
		b.output.append(render(b));
		clearInner(b);
	}

	/** Fills the whole template: variables, and each block with the instances added to it. */
	public void parse()
	{
		result = render(root);
	}

	@Override
	public String toString()
	{
		return result;
	}

	private String render(Block block)
	{
		StringBuilder sb = new StringBuilder();
		for(Object part : block.parts)
		{
			if(part instanceof Block)
			{
				sb.append(((Block) part).output);
				continue;
			}
			Matcher m = VARIABLE.matcher((String) part);
			while(m.find())
			{
				m.appendReplacement(sb, Matcher.quoteReplacement(variables.getOrDefault(m.group(1), "")));
			}
			m.appendTail(sb);
		}
		return sb.toString();
	}

	private static void clearInner(Block block)
	{
		for(Object part : block.parts)
		{
			if(part instanceof Block)
			{
				((Block) part).output.setLength(0);
				clearInner((Block) part);
			}
		}
	}
}
