package vega
