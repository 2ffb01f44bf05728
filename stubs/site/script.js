/* Stand-in for the web: the stub site's script. */
function greet(name) {
    return "Hello, " + name + "!";
}
