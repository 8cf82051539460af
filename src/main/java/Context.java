public class Context {}
