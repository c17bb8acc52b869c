// Functions every script scope starts with (evaluated into the global scope of each engine).
