import io.github.syvitia.jackson.JacksonUtil;
import io.github.syvitia.workflow.WorkFlow;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Splits the text given as the argument into words, upper-cases each word and joins them again.
 */
public class Example {
    public static void main(String[] args) {
        WorkFlow workFlow = new WorkFlow();
        int read = workFlow.addOperation(input -> input);
        int upper = workFlow.addOperation(input -> Map.of("word", input.get("word").toString().toUpperCase()));
        int join = workFlow.addOperation(input -> input);
        // Each word becomes one instance of the upper-casing operation.
        workFlow.addOneToManyPipe(read, upper, output -> Arrays.stream(output.get("text").toString().split(" "))
                .map(word -> Map.<String, Object>of("word", word)).toList());
        // All upper-cased words become one instance of the last operation.
        workFlow.addManyToOnePipe(upper, join, outputs -> Map.of("text",
                outputs.stream().map(x -> x.get("word").toString()).collect(Collectors.joining(" "))));

        System.out.println(workFlow.apply(Map.of("text", args[0])));
        System.out.println(JacksonUtil.toJson(workFlow.getNode()));
    }
}
